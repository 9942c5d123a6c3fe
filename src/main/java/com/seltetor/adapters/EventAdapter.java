/*
 * Builds and binds one list row per event, showing its name, a formatted date, optional content,
 * an add-to-itinerary button, an optional website button, optional times and a show-more toggle.
 * The static getConvertView holds the binding logic so a row can be built outside this adapter's
 * own getView, and it inflates the layout, looks each child up once into an EventViewHolder and
 * colours the children from SingleAppConfig keys. Itinerary membership, read through
 * ItineraryListManager, decides whether the button only shows a label or also gets a click
 * listener.
 */
package com.seltetor.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seltetor.R;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.MainActivity;
import com.seltetor.fragments.book.CustomPageLinkFragment;
import com.seltetor.listeners.AddToItineraryListener;
import com.seltetor.managers.ItineraryListManager;
import com.seltetor.models.Event;
import com.seltetor.models.ItineraryItem;
import com.seltetor.utils.StringUtils;
import com.seltetor.utils.Utils;

public class EventAdapter extends ListViewAdapter<Event> {
	private static final String DATE_FORMAT = "EEE / MMM dd, yyyy";
	
	/**
	 * The itinerary is loaded before any row is bound, because getConvertView asks
	 * ItineraryListManager whether each event is already in the itinerary.
	 */
	public EventAdapter(Context context) {
		super(context);
		
		//load itinerary
		ItineraryListManager.getManager().loadData(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Passing loadMore as false makes getConvertView inflate a new row on every call, even
		// when the list hands back a recycled convertView.
		return getConvertView(context, items.get(position), convertView, parent, false);
	}
	
	public static View getConvertView(Context context, final Event offer, 
			View convertView, ViewGroup parent, boolean loadMore) {
		
        final EventViewHolder holder;
        
		// A recycled view is reused only when the caller passes loadMore as true. In that case its
		// tag must already hold an EventViewHolder set by an earlier call.
		if (convertView == null || !loadMore) {
			convertView = LayoutInflater.from(context).inflate(R.layout.explore_discounts_item,  null);
	        
			holder = new EventViewHolder();

			holder.title = convertView.findViewById(R.id.discount_title);
			holder.title.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content_heading"));
			
			holder.discountDate = convertView.findViewById(R.id.discount_date);
			holder.discountDate.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
			
			holder.startDate = convertView.findViewById(R.id.discount_startDate);
			holder.startDate.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));

			holder.endDate = convertView.findViewById(R.id.discount_endDate);
			holder.endDate.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));
			
			holder.content = convertView.findViewById(R.id.discount_content);
			holder.content.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));
			
			holder.addToItinerary = convertView.findViewById(R.id.add_to_itinerary);
			holder.addToItinerary.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_text"));
			holder.addToItinerary.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));

			holder.website = convertView.findViewById(R.id.website);
			holder.website.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_text"));
			holder.website.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
			
			holder.websiteGroup = convertView.findViewById(R.id.website_group);
			
			holder.moreOrLess = convertView.findViewById(R.id.more_or_less);
			holder.moreOrLess.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
			
			holder.arrow = convertView.findViewById(R.id.arrow);
			holder.arrow.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
			
			holder.container = convertView.findViewById(R.id.container);
			holder.horizontalLine=convertView.findViewById(R.id.discount_horizontal_line);
			
			holder.moreContainer = convertView.findViewById(R.id.discount_more_container);
			
			holder.textView1 = convertView.findViewById(R.id.explore_discounts_text_1);
			holder.textView1.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
			holder.textView1.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_text"));
			
			holder.textView2 = convertView.findViewById(R.id.explore_discounts_text_2);
			holder.textView2.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_text"));
			holder.textView2.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
			
			holder.view1 = convertView.findViewById(R.id.view_1);
			holder.view1.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("list_divider"));
			
			holder.discountTimes = convertView.findViewById(R.id.discount_times);
			holder.discountTimes.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
			
			// The holder is stored on the row so that a later call with loadMore true can read the
			// child views back without looking them up again.
			convertView.setTag(holder);
		}
		else {
			holder = (EventViewHolder)convertView.getTag();
		}
		
		holder.title.setText(offer.getName());
		holder.discountDate.setText(offer.getDiscountDate("EEE, MMM dd, yyyy"));
		
		// The start date, end date and horizontal line are hidden on every bind, so this row shows
		// only the single discount date.
		holder.startDate.setVisibility(View.GONE);
        holder.endDate.setVisibility(View.GONE);
	    holder.horizontalLine.setVisibility(View.GONE);
	    
		// With no content, the expandable container, the more container and the toggle are all
		// hidden, so the row cannot be expanded. Otherwise the content text is filled and the
		// toggle below decides whether the container shows.
		if (StringUtils.isEmpty(offer.getDiscountContent(context))) {
			holder.container.setVisibility(View.GONE);
			holder.moreContainer.setVisibility(View.GONE);
			holder.moreOrLess.setVisibility(View.GONE);
		}
		else {
			holder.content.setVisibility(View.VISIBLE);
			holder.content.setText(offer.getDiscountContent(context));
		}

		//set add to itinerary button
		ItineraryItem item = new ItineraryItem(offer);
    	holder.addToItinerary.setText(context.getString(R.string.add_to_itineraty));

    	// An event already in the itinerary gets only the in-itinerary label and no click
    	// listener. Otherwise AddToItineraryListener receives the event's future dates along with
    	// the button it updates.
    	if (ItineraryListManager.getManager().inItinerary(item)) {
        	holder.addToItinerary.setText(context.getString(R.string.in_itineraty));
        }
        else {
        	holder.addToItinerary.setOnClickListener(new AddToItineraryListener(context, item, holder.addToItinerary, offer.getFutureEventDates()));
        }
		
		if (!StringUtils.isEmpty(offer.getWebsite())
    			&& (StringUtils.isEmpty(offer.getWebsite()) || offer.getWebsite().startsWith("http"))) {
    		
			holder.website.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {	
					if (offer.useInternalWebBrowser()){
						// The cast requires the context passed to getConvertView to be a
						// MainActivity whenever the event asks for the internal browser.
						MainActivity activity = (MainActivity)context;
						activity.startFragment(new CustomPageLinkFragment(13, offer.getWebsite()), "Custom-From Link", null, null, null);
						
					} else {
						Utils.goToWebsite(context, offer.getWebsite());
					}
				}
			});
		}
		else {
			holder.websiteGroup.setVisibility(View.GONE);
		}			

		// Without a non-empty label, the button keeps whatever text the layout gives it.
		if(offer.getWebsiteLabel() != null && offer.getWebsiteLabel().length() > 0){
			holder.website.setText(offer.getWebsiteLabel());
		}

		// getDiscountTimes must not return null here, since length() is called on it directly. An
		// empty string hides the times view.
		if (offer.getDiscountTimes().length() == 0){
			holder.discountTimes.setVisibility(View.GONE);
		} else {
			holder.discountTimes.setText(offer.getDiscountTimes());
			holder.discountTimes.setVisibility(View.VISIBLE);
		}

		final EventViewHolder h = holder;
		// The toggle keeps no state of its own. Each click reads the container's current
		// visibility and flips it, switching the label and the arrow to match.
		holder.moreOrLess.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (h.container.getVisibility() == View.GONE) {
					h.container.setVisibility(View.VISIBLE);
					h.moreOrLess.setText(context.getString(R.string.view_less_details));
					h.arrow.setText(R.string.arrow_up);
				}
				else {
					h.container.setVisibility(View.GONE);
					h.moreOrLess.setText(context.getString(R.string.view_more_details));
					h.arrow.setText(R.string.arrow_down);
				}		
			}
		});
		
        return convertView;
	}
	
	/**
	 * Caches the child views of one inflated row so that binding does not repeat findViewById. It
	 * is attached to the row through setTag.
	 */
	public static class EventViewHolder {
		public TextView 		title;
		public TextView discountDate;
		public TextView startDate;
		public TextView endDate;
		public TextView content;
		public TextView discountTimes;
		public Button			addToItinerary;
		public Button			website;
		public View				websiteGroup;
		public Button			moreOrLess;
		public TextView		   	arrow;
		public LinearLayout 	container;
		public ImageView horizontalLine;
		public LinearLayout moreContainer;
		public TextView textView1;
		public TextView textView2;
		public View view1;
	}
}
