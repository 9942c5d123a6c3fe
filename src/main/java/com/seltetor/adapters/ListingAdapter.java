/*
 * Shows listings in a list with their distance from the device, ratings, price, image, address,
 * website, call and itinerary actions, plus custom link buttons laid out two per row. The
 * constructor loads itinerary data and either reads the current location or asks MainActivity to
 * request location permission. Each item added through addItem or addItems gets its distance
 * computed from the coordinates held at that moment, and sortNearby and setFilter then reorder or
 * prune the shared items list and refresh the list. getView reuses a cached ShoppingViewHolder,
 * resets the parts that vary per item and places category headers at the boundary between featured
 * and plain listings.
 */
package com.seltetor.adapters;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.seltetor.R;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.MainActivity;
import com.seltetor.fragments.book.CustomPageLinkFragment;
import com.seltetor.fragments.utility.LocationRequestFragment;
import com.seltetor.listeners.AddToItineraryListener;
import com.seltetor.listeners.OnCallListener;
import com.seltetor.managers.ItineraryListManager;
import com.seltetor.models.Filter;
import com.seltetor.models.ItineraryItem;
import com.seltetor.models.ListingButtonItem;
import com.seltetor.models.ListingItem;
import com.seltetor.utils.ImageUtils;
import com.seltetor.utils.StringUtils;
import com.seltetor.utils.Utils;
import com.seltetor.widgets.GDButton;
import com.seltetor.widgets.GDTextView;
import com.seltetor.widgets.dialogs.Prompt;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class ListingAdapter extends ListViewAdapter<ListingItem> {
	/**
	 * These stay 0 until setLocation finds a location with non-zero latitude and longitude, so
	 * distances computed earlier are measured from 0,0.
	 */
	private double currentLat;
	private double currentLng;
	
	public ListingAdapter(MainActivity activity, LocationRequestFragment.LocationRequestListener listener) {
		super(activity);

		// The itinerary is loaded up front because getView checks each listing against it to label
		// the itinerary button.
		ItineraryListManager.getManager().loadData(activity);
		if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			setLocation(activity); // Set location so we can calculate distance between current location and a listing
		} else {
			activity.showRequestLocationDialog(listener);
		}
	}
	
	public void setLocation(MainActivity activity) {
		Location location = activity.getCurrentLocation();
		// A missing location, or one at exactly zero latitude or longitude, leaves the previously
		// stored coordinates unchanged.
		if (location != null && location.getLatitude() != 0 && location.getLongitude() != 0) {
			currentLat = location.getLatitude();
			currentLng = location.getLongitude();
		}
		Log.e("Location", "lat: " + currentLat + ", lng: " + currentLng);
	}
	
	/**
	 * Featured distances are scaled by 0.0001, so a featured listing 50 miles away (about 5 after
	 * scaling) sorts before a plain one 1 mile away (1000).
	 */
	public void sortNearby() {
		Collections.sort(items, new Comparator<ListingItem>() {
			@Override
			public int compare(final ListingItem lhs, final ListingItem rhs) {
				// By default multiply by 1000 to account of featured weights
				// if a result is featured, then further multiply by a really small number instead of adding to it in cases nearest to the current location
				return Double.compare(1000D * lhs.getDistance() * (lhs.isFeatured() ? 0.0001D : 1), 1000D * rhs.getDistance() * (rhs.isFeatured() ? 0.0001D : 1));
			}
		});
		
		// The list is told to redraw because the sort reorders the backing items list in place.
		notifyDataSetChanged();
	}
	
	@Override
	public void addItem(ListingItem item) {
		// The distance is fixed when the item is added, so a later setLocation call does not
		// update items that are already in the list.
		setDistance(item);
		super.addItem(item);
	}
	
	@Override
	public void addItems(List<ListingItem> itemList) {
		// Each item goes through addItem so it gets a distance. A null list adds nothing.
		if (itemList != null) {
			for (ListingItem i : itemList) {
				addItem(i);
			}
		}
	}
	
	public void setDistance(ListingItem item) {
		// The result is stored in miles on the item, and getView shows it with the miles string
		// appended.
		item.setDistance(Utils.getDistanceMile(currentLat, currentLng, item.getLatitude(), item.getLongitude()));
	}
	
	public void setFilter(Filter filter) {
		int length = items.size();
		// After a removal at index i, the next item shifts into i, so i and length are both
		// stepped back. For example, removing item 2 of 5 rechecks index 2, which now holds the
		// former item 3, and the loop stops at the new length of 4.
		for(int i = 0; i < length; i++) {
			ListingItem item = items.get(i);
			// An item is kept only when both its star rating and its price rating are at or below
			// the filter's values. Removed items are gone from the adapter until they are added
			// again.
			if(item.getStarRating() > filter.getStarRating() || item.getPriceRating() > filter.getPriceRating()) {
				items.remove(i);
				i--;
				length--;
			}
		}
		
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// The adapter's context must be a MainActivity, as it already is when the constructor is
		// called.
		final MainActivity activity = (MainActivity)this.context;
		
		final ListingItem item = items.get(position);
		final ShoppingViewHolder holder;

        //render view
		if (convertView == null){
			convertView = LayoutInflater.from(this.context).inflate(R.layout.explore_shopping_item, null);
			holder = new ShoppingViewHolder();

			holder.itemCategoryHeader = convertView.findViewById(R.id.item_category_header);
			holder.itemCategoryHeader.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("title_bar_background"));
			holder.itemCategoryHeader.setTextColor(SingleAppConfig.getInstance().colorForKey("title_bar_text"));
			
			holder.title = convertView.findViewById(R.id.shopping_title);
			holder.title.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content_heading"));

			holder.description = convertView.findViewById(R.id.shopping_description);
			holder.description.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));
			
			holder.addressIcon = convertView.findViewById(R.id.address_icon);

			holder.address = convertView.findViewById(R.id.shopping_address);
			holder.address.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
			
			holder.distance = convertView.findViewById(R.id.shopping_distance);
			holder.distance.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
			
			holder.content = convertView.findViewById(R.id.shopping_content);
			holder.content.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));
			
			holder.starRating = convertView.findViewById(R.id.star_rating);
			holder.priceRating = convertView.findViewById(R.id.price_rating);
			
			holder.price = convertView.findViewById(R.id.shopping_price);
			holder.price.setTextColor(SingleAppConfig.getInstance().colorForKey("itinerary_item_add"));
			
			holder.buttons = convertView.findViewById(R.id.shopping_buttons);
			
			holder.addToItinerary = convertView.findViewById(R.id.add_to_itinerary);
			holder.addToItinerary.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_text"));
			holder.addToItinerary.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
			
			holder.website = convertView.findViewById(R.id.website);
			holder.website.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_text"));
			holder.website.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
			
			holder.websiteGroup = convertView.findViewById(R.id.website_group);
			
			holder.call = convertView.findViewById(R.id.call);
			holder.call.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_text"));
			holder.call.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));

			holder.callGroup = convertView.findViewById(R.id.call_group);
			
			holder.arrow = convertView.findViewById(R.id.arrow);

			holder.itemText1 = convertView.findViewById(R.id.explore_shopping_item_text_1);
			holder.itemText1.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_text"));
			holder.itemText1.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));

			holder.itemText2 = convertView.findViewById(R.id.explore_shopping_item_text_2);
			holder.itemText2.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_text"));
			holder.itemText2.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));

			holder.itemText3 = convertView.findViewById(R.id.explore_shopping_item_text_3);
			holder.itemText3.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_text"));
			holder.itemText3.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));

			holder.view1 = convertView.findViewById(R.id.view_1);
			holder.view1.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("list_divider"));

			holder.listingButtonsHolder = convertView.findViewById(R.id.listing_buttons_holder);
			
			holder.listingImageView = convertView.findViewById(R.id.shopping_item_image);
			
			holder.addToItineraryHolder = convertView.findViewById(R.id.add_to_itinerary_holder);
			
			convertView.setTag(holder);
		}
		else {
			holder = (ShoppingViewHolder)convertView.getTag();
		}

		// Button rows are rebuilt on every bind, so the rows left over from a recycled view's
		// previous item must be cleared first.
		holder.listingButtonsHolder.removeAllViews();
		holder.title.setText(item.getName());
        holder.description.setText(item.getDescription());
        holder.address.setText(item.getAddress());
        holder.distance.setText(item.getDistance() + context.getString(R.string.miles)); // A measure of how close the listing is to the current location
        holder.starRating.setRating(item.getStarRating());
        holder.priceRating.setRating(item.getPriceRating());
        // toBigInteger drops the fractional part, so a price of 12.99 is shown as "from $12".
        holder.price.setText("from $" + item.getPrice().toBigInteger().toString());
        
        // The image is made visible only after a load starts; on failure, or with no "http" link,
        // it stays hidden, also in a reused row.
        holder.listingImageView.setVisibility(View.GONE);
        if(item.getImageLink() != null && item.getImageLink().startsWith("http")){
        	String imageURL = item.getImageLink();
	    	
	    	//get image directly
	    	try {
				ImageUtils.LoadImageFromUrl(activity, holder.listingImageView, imageURL);
				holder.listingImageView.setVisibility(View.VISIBLE);
			} catch (Exception e) {}	
        }
        
        //hide some if needed
        holder.starRating.setVisibility(View.GONE);
        // The price rating bar is hidden on every bind and nothing below makes it visible again.
        // The star rating and the price are shown only when they are greater than zero.
        holder.priceRating.setVisibility(View.GONE);
        holder.price.setVisibility(View.GONE);
        
        if (item.getStarRating() > 0) {
        	holder.starRating.setVisibility(View.VISIBLE);
        }
        if (item.getPrice().compareTo(BigDecimal.ZERO) > 0) {
        	holder.price.setVisibility(View.VISIBLE);
        }
        // A zero distance or zero latitude is taken to mean no usable location, so the distance is
        // hidden; a row bound again once a location is known shows it.
        holder.distance.setVisibility(item.getDistance() == 0 || item.getLatitude() == 0 ? View.GONE : View.VISIBLE);
        
        //set add to itinerary button
		ItineraryItem itineraryItem = new ItineraryItem(item);
    	holder.addToItinerary.setText(context.getString(R.string.add_to_itineraty));
    	holder.addToItinerary.setContentDescription("Add " + item.getName() + " to itinerary");

        // Clearing the listener matters for a recycled row, which could otherwise keep the add
        // listener that belonged to its previous item.
        if (ItineraryListManager.getManager().inItinerary(itineraryItem)) {
        	holder.addToItinerary.setText(context.getString(R.string.in_itineraty));
        	holder.addToItinerary.setContentDescription(item.getName() + " in itinerary");
        	holder.addToItinerary.setOnClickListener(null);
        }
        else {
        	holder.addToItinerary.setOnClickListener(new AddToItineraryListener(context, itineraryItem, holder.addToItinerary));
        }
        
        //hide some if needed
        holder.addToItineraryHolder.setVisibility(item.getShowAddToItinerary() ? View.VISIBLE : View.GONE);
    	
        if (StringUtils.isEmpty(item.getAddress())) {
        	holder.addressIcon.setVisibility(View.GONE);
        }
        else {
        	holder.addressIcon.setVisibility(View.VISIBLE);
        	holder.addressIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
		        	MainActivity activity = (MainActivity)context;
		        	
		        	// This builds a geo query URI with the address followed by the listing name in
		        	// parentheses, and sends it to whatever app handles ACTION_VIEW for it.
		        	String uri = String.format(Locale.ENGLISH, "geo:0,0?q=%s(%s)", item.getAddress(), item.getName());
		        	Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
					activity.startActivity(intent);	
				}
			});
        }
        
        if (StringUtils.isEmpty(item.getWebsite())) {
        	holder.websiteGroup.setVisibility(View.GONE);
        }
        else {
        	holder.websiteGroup.setVisibility(View.VISIBLE);
        	holder.website.setContentDescription(item.getName() + " website");
			holder.website.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {	
					if (item.useInternalWebBrowser()){
						MainActivity activity = (MainActivity)context;
						activity.startFragment(new CustomPageLinkFragment(13, item.getWebsite()), "Custom-From Link", null, null, null);
						
					} else {
						Utils.goToWebsite(context, item.getWebsite());
					}	
				}
			});
        }

		// The label is reset on every bind so that a recycled row does not keep another listing's
		// custom label.
		if(item.getWebsiteLabel() != null && item.getWebsiteLabel().length() > 0){
			holder.website.setText(item.getWebsiteLabel());
		} else {
			holder.website.setText(context.getString(R.string.website));
		}
        
        if (StringUtils.isEmpty(item.getPhone())) {
        	holder.callGroup.setVisibility(View.GONE);
        }
        else {
        	holder.callGroup.setVisibility(View.VISIBLE);
        	holder.call.setContentDescription("Call " + item.getName());
        	holder.call.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The phone number is shown in an OK/Cancel prompt, and OnCallListener
					// receives the same number to act on the user's choice.
					Prompt.showOkCancelDialog(context, context.getString(R.string.prompt_confirmation), item.getPhone(), new OnCallListener(context, item.getPhone()));
				}
			});
        }
        
        // Headers assume featured listings come first. For example, with items [featured,
        // featured, plain], position 0 shows the category title plus the recommendation text,
        // position 2 shows the other-items text plus the category, and position 1 shows no header.
        if (position == 0 && item.isFeatured()) { // Header above the featured items
        	holder.itemCategoryHeader.setVisibility(View.VISIBLE);
        	holder.itemCategoryHeader.setText(item.getCategoryTitle().toUpperCase() + " " + context.getString(R.string.item_recommendation));
        } else if (position > 0 && !item.isFeatured() && items.get(position - 1).isFeatured()) { // Other item's header against featured ones
        	holder.itemCategoryHeader.setVisibility(View.VISIBLE);
        	holder.itemCategoryHeader.setText(context.getString(R.string.other_area_items) + " " + item.getCategoryTitle().toUpperCase());
        } else { // Hide header if it's not the point where we need to separate/describe items
        	holder.itemCategoryHeader.setVisibility(View.GONE);
        }
        
        
        
        if (item.getButtons() != null && item.getButtons().size() > 0) { 
            // Buttons are grouped in pairs. Each pair gets a newly inflated row layout, filled
            // through setButton at index 0 or 1 within the pair.
            List<List<ListingButtonItem>> buttonsList = GetButtonListPartitions(item, 2);
            
            //show holder
            holder.listingButtonsHolder.setVisibility(View.VISIBLE);

        	for (List<ListingButtonItem> buttonPartitionList : buttonsList) {
        		
        		//one row per pair of buttons
        		View gridView = LayoutInflater.from(context).inflate(R.layout.listing_button_list,  null);
        		
        		List<ListingButtonItem> list = buttonPartitionList;
            	for (int i = 0; i < list.size(); i++) {
            		setButton(gridView, list.get(i), i);
            		
            		// A pair with only one button, which happens when the count is odd, hides the
            		// second icon and label. The row is inflated new for each pair, so nothing has
            		// to be made visible again.
            		if (list.size() == 1) {
						gridView.findViewById(R.id.listing_button_icon_2).setVisibility(View.GONE);
						gridView.findViewById(R.id.listing_button_label_2).setVisibility(View.GONE);
            		}
                }

        		holder.listingButtonsHolder.addView(gridView);
            }
        }
        else {
        	holder.listingButtonsHolder.setVisibility(View.GONE);
        }
        
		return convertView;
	}
	
	/**
	 * Splits the item's buttons into consecutive groups of nPartitionSize. For example, 5 buttons
	 * with size 2 give [0,2), [2,4) and [4,5), which is three groups with one button in the last.
	 * Each group is a subList view of the item's own button list.
	 */
	public List<List<ListingButtonItem>> GetButtonListPartitions(final ListingItem item, final int nPartitionSize){
		List<List<ListingButtonItem>> listOfLists = new ArrayList<List<ListingButtonItem>>();
		for (int i = 0; i < item.getButtons().size(); i += nPartitionSize) {
			listOfLists.add(item.getButtons().subList(i, Math.min(i + nPartitionSize, item.getButtons().size())) ) ;
		}
		
		return listOfLists;
	}
	
	private void setButton(View gridView, final ListingButtonItem bItem, final int counter) {
		
		GDTextView icon = null;
		GDButton btn = null;
		
		View btnView = gridView;
		
		// counter picks the first or second slot in the row layout. getView passes only 0 or 1,
		// because each group holds at most two buttons.
		if (counter == 0) {
			//set icon
    		icon = btnView.findViewById(R.id.listing_button_icon_1);
    		
    		//set label
    		btn = btnView.findViewById(R.id.listing_button_label_1);
    		
		} else if (counter == 1) {
			//set icon
    		icon = btnView.findViewById(R.id.listing_button_icon_2);
    		
    		//set label
    		btn = btnView.findViewById(R.id.listing_button_label_2);
			
		}
		//set icon
		icon.setText(Html.fromHtml(bItem.getButtonIcon()));
		// The icon text is parsed as HTML before it is shown, and both the icon and the label take
		// the common button colours.
		icon.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_text"));
		icon.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
		
		//set label
		btn.setText(bItem.getButtonLabel().toUpperCase());
		btn.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_text"));
		btn.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
		
		btn.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View view) {
    			// Buttons flagged for the system browser go through Utils.goToWebsite. All other
    			// buttons open the link inside the app in a CustomPageLinkFragment, which requires
    			// the context to be a MainActivity.
    			if (bItem.getOpenInSystemBrowser()) {
    				Utils.goToWebsite(context, bItem.getButtonLink());
    			}
    			else {
					MainActivity activity = (MainActivity) context;
					activity.startFragment(new CustomPageLinkFragment(13, bItem.getButtonLink()), "Custom-From Link", null, null, null);
				}
    		}
    	});
	}

    /**
     * Holds one row's child views, looked up once when the row is inflated and attached with
     * setTag so that getView can rebind a recycled row without looking them up again.
     */
    public static class ShoppingViewHolder {
    	public TextView 	itemCategoryHeader;
    	public TextView 	title;
    	public TextView 	description;
    	public LinearLayout addressIcon;
    	public TextView 	address;
    	public TextView 	distance;
    	public TextView 	content;
    	public RatingBar 	starRating;
    	public RatingBar 	priceRating;
    	public View			buttons;
    	public TextView 	price;
    	public Button 		addToItinerary;
    	public Button 		website;
    	public View 		websiteGroup;
    	public Button 		call;
    	public View 		callGroup;
    	public TextView		arrow;
    	public LinearLayout listingButtonsHolder;
		public TextView itemText1;
		public TextView itemText2;
    	public TextView itemText3;
    	public View view1;
    	
    	public ImageView listingImageView;
    	
    	public LinearLayout addToItineraryHolder;
    	
    }
}
