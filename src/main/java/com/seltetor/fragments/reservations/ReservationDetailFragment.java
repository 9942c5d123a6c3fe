/*
 * Shows one reservation's details and the actions the guest can take on it. The reservation comes
 * either from the "detail" argument or from a lookup by last name and confirmation number in
 * getData, and updateUi then fills the labels, shows each button only when its link or the app
 * config allows it, appends user-defined field rows and adds a managing-reservation child
 * fragment. updateUi writes into the views that findViews stored from onCreateView, and findViews
 * reads screenConfig, so onCreateView must set it before calling findViews. Clicks are ignored
 * until a reservation is held. Most buttons open CustomPageLinkFragment with a link from the
 * reservation, while the digital-key button goes through goToDigitalKeys' login, status and
 * key-state checks.
 */
package com.seltetor.fragments.reservations;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seltetor.R;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.MainActivity;
import com.seltetor.fragments.ReservationBaseFragment;
import com.seltetor.fragments.book.CustomPageLinkFragment;
import com.seltetor.fragments.digitalKey.DigitalKeyDisclaimerFragment;
import com.seltetor.fragments.digitalKey.DigitalKeySuccessFragment;
import com.seltetor.fragments.folio.FolioChargesListFragment;
import com.seltetor.fragments.welcome.LoginFragment;
import com.seltetor.models.MenuItem;
import com.seltetor.models.ReservationDetail;
import com.seltetor.models.ReservationLookupData;
import com.seltetor.models.ScreenConfig;
import com.seltetor.sdk.DefaultHttpCallback;
import com.seltetor.sdk.ModelResult;
import com.seltetor.sdk.ReservationsAPI;
import com.seltetor.utils.StringUtils;
import com.seltetor.utils.Utils;
import com.seltetor.widgets.dialogs.Progresser;
import com.seltetor.widgets.dialogs.Prompt;

public class ReservationDetailFragment extends ReservationBaseFragment implements View.OnClickListener{

	/**
	 * Returned by getScreenName as this screen's name.
	 */
	public static final String Tag="Reservation-Detail";

	/**
	 * Null until an argument or a successful lookup supplies it; onClick and updateUi do nothing
	 * while it is null.
	 */
	private ReservationDetail detail;
	private View checkin;
	private View modify;
	private View delete;
	private View checkout;
	private View bookService;
	private View virtualTour;
	private TextView bookServiceText;
	private TextView virtualTourText;
	private View folioCharges;
	private View digitalKeys;
	/**
	 * Returned by Utils.applyScreenSettings in onCreateView; findViews reads its transparent-tiles
	 * flag, so it must be set before findViews runs.
	 */
	private ScreenConfig screenConfig;
	/**
	 * Container that updateUi appends one inflated row to for each user-defined field that has a
	 * value.
	 */
	private ViewGroup reservationDetailsFields;

	private MainActivity mainActivity;

	/**
	 * view1 to view10 are heading labels coloured as headings; updateUi replaces the text of only
	 * view8 and view9, and only when the reservation supplies a heading.
	 */
	private TextView guestName, number, arrival, depature, days, accomodations, accomodationsUnit, totalPrice, deposit,
			totalBalanceDue, adults, children, others, view1, view2, view3, view4, view5, view6, view7, view8, view9, view10,
			adultsHeading, childrenHeading, othersHeading, doorKeyCode;

	/**
	 * All of these get the block background colour in findViews; layout7 to layout9 are hidden
	 * together in updateUi when money fields are suppressed.
	 */
	private LinearLayout layout1, layout2, layout3, layout4, layout5, layout6, layout9, adultsLayout, childrenLayout, othersLayout,
			doorKeyCodeContainer;
	private RelativeLayout layout7, layout8, mainLayout;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

		// Inflated without a parent, so the root's XML layout attributes are not resolved against
		// the container.
		View v = inflater.inflate(R.layout.f_reservation_detail, null);
		mainActivity = (MainActivity)getActivity();
		mainLayout = mainActivity.getMainLayout();
		// Must come before findViews on the next lines, which dereferences screenConfig.
		screenConfig = Utils.applyScreenSettings((MainActivity)getActivity(), mainLayout, "ReservationDetailFragment");
		((MainActivity)getActivity()).setTitleBar(true, true, SingleAppConfig.getInstance().getHotelName(), "", "ReservationDetailFragment");
		findViews(v);
		return v;
	}

	private void findViews(View v){
		reservationDetailsFields = v.findViewById(R.id.reservation_details_fields);
		checkin = v.findViewById(R.id.check_in);
		// setBackgroundColor puts a colour drawable behind each button; the transparent-tiles step
		// at the end of findViews changes the alpha of those same drawables.
		checkin.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
		checkin.setOnClickListener(this);
		modify = v.findViewById(R.id.modify);
		modify.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
		modify.setOnClickListener(this);
		delete = v.findViewById(R.id.delete_button);
		delete.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
		delete.setOnClickListener(this);
		checkout = v.findViewById(R.id.check_out_button);
		checkout.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
		checkout.setOnClickListener(this);
		bookService = v.findViewById(R.id.book_service_button);
		bookService.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
		bookService.setOnClickListener(this);
		// Looked up inside the button so updateUi can replace its label; virtualTourText is also
		// read in onClick as the menu item label.
		bookServiceText = bookService.findViewById(R.id.book_service_button_text);
		virtualTour = v.findViewById(R.id.virtual_tour_button);
		virtualTour.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
		virtualTour.setOnClickListener(this);
		virtualTourText = virtualTour.findViewById(R.id.virtual_tour_button_text);

		folioCharges = v.findViewById(R.id.folio_charges_button);
		folioCharges.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
		folioCharges.setOnClickListener(this);
		digitalKeys = v.findViewById(R.id.digital_keys_button);
		digitalKeys.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
		digitalKeys.setOnClickListener(this);
		guestName = v.findViewById(R.id.guest_name);
		guestName.setTextColor(SingleAppConfig.getInstance().colorForKey("reservation_block_label_text"));
		number = v.findViewById(R.id.confirmation_number);
		number.setTextColor(SingleAppConfig.getInstance().colorForKey("reservation_block_label_text"));
		arrival = v.findViewById(R.id.arrival);
		arrival.setTextColor(SingleAppConfig.getInstance().colorForKey("reservation_block_label_text"));
		depature = v.findViewById(R.id.departure);
		depature.setTextColor(SingleAppConfig.getInstance().colorForKey("reservation_block_label_text"));
		days = v.findViewById(R.id.days);
		days.setTextColor(SingleAppConfig.getInstance().colorForKey("reservation_block_label_text"));
		accomodations = v.findViewById(R.id.accommodations);
		accomodations.setTextColor(SingleAppConfig.getInstance().colorForKey("reservation_block_label_text"));
		accomodationsUnit = v.findViewById(R.id.accommodationsUnit);
		accomodationsUnit.setTextColor(SingleAppConfig.getInstance().colorForKey("reservation_block_label_text"));
		totalPrice = v.findViewById(R.id.total_price);
		totalPrice.setTextColor(SingleAppConfig.getInstance().colorForKey("reservation_block_label_text"));
		deposit = v.findViewById(R.id.deposit);
		deposit.setTextColor(SingleAppConfig.getInstance().colorForKey("reservation_block_label_text"));
		totalBalanceDue = v.findViewById(R.id.total_balance_due);
		totalBalanceDue.setTextColor(SingleAppConfig.getInstance().colorForKey("reservation_block_label_text"));
		adults = v.findViewById(R.id.adults);
		adults.setTextColor(SingleAppConfig.getInstance().colorForKey("reservation_block_label_text"));
		children = v.findViewById(R.id.children);
		children.setTextColor(SingleAppConfig.getInstance().colorForKey("reservation_block_label_text"));
		others = v.findViewById(R.id.others);
		others.setTextColor(SingleAppConfig.getInstance().colorForKey("reservation_block_label_text"));
		// The door key code and its container are both kept, because updateUi hides the whole
		// container when the reservation has no code.
		doorKeyCode = v.findViewById(R.id.door_key_code);
		doorKeyCode.setTextColor(SingleAppConfig.getInstance().colorForKey("reservation_block_label_text"));
		doorKeyCodeContainer = v.findViewById(R.id.door_key_code_container);
		doorKeyCodeContainer.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("reservation_block_background"));

		view1 = v.findViewById(R.id.reservation_detail_view_1);
		view1.setTextColor(SingleAppConfig.getInstance().colorForKey("reservation_block_label_heading"));
		view2 = v.findViewById(R.id.reservation_detail_view_2);
		view2.setTextColor(SingleAppConfig.getInstance().colorForKey("reservation_block_label_heading"));
		view3 = v.findViewById(R.id.reservation_detail_view_3);
		view3.setTextColor(SingleAppConfig.getInstance().colorForKey("reservation_block_label_heading"));
		view4 = v.findViewById(R.id.reservation_detail_view_4);
		view4.setTextColor(SingleAppConfig.getInstance().colorForKey("reservation_block_label_heading"));
		view5 = v.findViewById(R.id.reservation_detail_view_5);
		view5.setTextColor(SingleAppConfig.getInstance().colorForKey("reservation_block_label_heading"));
		view6 = v.findViewById(R.id.reservation_detail_view_6);
		view6.setTextColor(SingleAppConfig.getInstance().colorForKey("reservation_block_label_heading"));
		view7 = v.findViewById(R.id.reservation_detail_view_7);
		view7.setTextColor(SingleAppConfig.getInstance().colorForKey("reservation_block_label_heading"));
		view8 = v.findViewById(R.id.reservation_detail_view_8);
		view8.setTextColor(SingleAppConfig.getInstance().colorForKey("reservation_block_label_heading"));
		view9 = v.findViewById(R.id.reservation_detail_view_9);
		view9.setTextColor(SingleAppConfig.getInstance().colorForKey("reservation_block_label_heading"));
		view10 = v.findViewById(R.id.reservation_detail_view_10);
		view10.setTextColor(SingleAppConfig.getInstance().colorForKey("reservation_block_label_heading"));

		adultsHeading = v.findViewById(R.id.adults_heading);
		adultsHeading.setTextColor(SingleAppConfig.getInstance().colorForKey("reservation_block_label_heading"));
		childrenHeading = v.findViewById(R.id.children_heading);
		childrenHeading.setTextColor(SingleAppConfig.getInstance().colorForKey("reservation_block_label_heading"));
		othersHeading = v.findViewById(R.id.others_heading);
		othersHeading.setTextColor(SingleAppConfig.getInstance().colorForKey("reservation_block_label_heading"));

		layout1 = v.findViewById(R.id.layout1);
		layout1.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("reservation_block_background"));
		layout2 = v.findViewById(R.id.layout2);
		layout2.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("reservation_block_background"));
		layout3 = v.findViewById(R.id.layout3);
		layout3.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("reservation_block_background"));
		layout4 = v.findViewById(R.id.layout4);
		layout4.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("reservation_block_background"));
		layout5 = v.findViewById(R.id.layout5);
		layout5.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("reservation_block_background"));
		layout6 = v.findViewById(R.id.layout6);
		layout6.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("reservation_block_background"));
		layout7 = v.findViewById(R.id.layout7);
		layout7.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("reservation_block_background"));
		layout8 = v.findViewById(R.id.layout8);
		layout8.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("reservation_block_background"));
		layout9 = v.findViewById(R.id.layout9);
		layout9.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("reservation_block_background"));

		adultsLayout = v.findViewById(R.id.adults_layout);
		adultsLayout.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("reservation_block_background"));
		childrenLayout = v.findViewById(R.id.children_layout);
		childrenLayout.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("reservation_block_background"));
		othersLayout = v.findViewById(R.id.others_layout);
		othersLayout.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("reservation_block_background"));

		// Drawable.setAlpha takes 0 to 255, so the activity's opacity value is applied as given to
		// the eight action buttons only; labels and blocks keep full opacity.
		if (screenConfig.getHasTransparentTiles()) {
			int transparentTilesOpacity = mainActivity.getTransparentTilesOpacity();
			checkin.getBackground().setAlpha(transparentTilesOpacity);
			checkout.getBackground().setAlpha(transparentTilesOpacity);
			modify.getBackground().setAlpha(transparentTilesOpacity);
			delete.getBackground().setAlpha(transparentTilesOpacity);
			bookService.getBackground().setAlpha(transparentTilesOpacity);
			folioCharges.getBackground().setAlpha(transparentTilesOpacity);
			digitalKeys.getBackground().setAlpha(transparentTilesOpacity);
			virtualTour.getBackground().setAlpha(transparentTilesOpacity);
		}
	}

	@Override
	public void onClick(View v){

		// A click before the reservation arrives is dropped rather than opening a page with no
		// link.
		if(detail == null)
			return;
		// Stays null for the buttons that pass no bundle; only modify and cancel fill it.
		String scriptToExecute = null;
		Bundle b = new Bundle();
		switch(v.getId()){
			case R.id.check_in:
				((MainActivity)getActivity()).startFragment(new CustomPageLinkFragment(CustomPageLinkFragment.TYPE_EXPRESS_CHECK_IN, detail.getExpressCheckInLink()), "Custom-From Link", null, null, null);
				break;

			case R.id.modify:
				b = new Bundle();
				// Every occurrence of each placeholder is replaced, e.g. a script containing
				// {confirmationNumber} twice, with confirmation number ABC123, gets ABC123 in both
				// places.
				scriptToExecute = detail.getModifyReservationScript();
				if(scriptToExecute != null && scriptToExecute.length() > 0) {
					scriptToExecute = scriptToExecute.replace("{confirmationNumber}", detail.getConfirmationNumber());
					scriptToExecute = scriptToExecute.replace("{lastName}", detail.getLastName());
				}
				// The key is put even when the script is null or empty, so the target page always
				// receives it.
				b.putString("scriptToExecute", scriptToExecute);
				((MainActivity)getActivity()).startFragment(new CustomPageLinkFragment(CustomPageLinkFragment.TYPE_MODIFY_RESERVATION_LINK, detail.getModifyReservationLink()), "Custom-From Link", null, b, null);

				break;
			case R.id.delete_button:
				b = new Bundle();
				// A cancel link wins over pop-up text; these are the same two fields that decide
				// in updateUi whether the cancel button is shown at all.
				if(!StringUtils.isEmpty(detail.getCancelReservationLink())) {
					scriptToExecute = detail.getCancelReservationScript();
					if (scriptToExecute != null && scriptToExecute.length() > 0) {
						scriptToExecute = scriptToExecute.replace("{confirmationNumber}", detail.getConfirmationNumber());
						scriptToExecute = scriptToExecute.replace("{lastName}", detail.getLastName());
					}
					b.putString("scriptToExecute", scriptToExecute);
					((MainActivity)getActivity()).startFragment(new CustomPageLinkFragment(CustomPageLinkFragment.TYPE_CANCEL_RESERVATION_LINK, detail.getCancelReservationLink()),
							"Custom-From Link", null, b, null);
				} else if(!StringUtils.isEmpty(detail.getCancelPopUpText())) {
					// With only pop-up text, the button just shows that text in a dialog and opens
					// no page.
					Prompt.showDialog(getActivity(), getString(R.string.cancel_button), detail.getCancelPopUpText());
				}
				break;
			case R.id.check_out_button:
				((MainActivity)getActivity()).startFragment(new CustomPageLinkFragment(CustomPageLinkFragment.TYPE_CHECK_OUT_RESERVATION_LINK, detail.getCheckOutLink()), "Custom-From Link", null, null, null);
				break;
			case R.id.book_service_button:
				((MainActivity)getActivity()).startFragment(new CustomPageLinkFragment(CustomPageLinkFragment.TYPE_BOOK_SERVICE_RESERVATION_LINK, detail.getBookServicesLink()), "Custom-From Link", null, null, null);
				break;
			case R.id.virtual_tour_button:{
				// Same class as the imported MenuItem, written out in full; the label is the
				// button's current text, which updateUi may have replaced with the reservation's
				// uppercased label.
				com.seltetor.models.MenuItem item = new com.seltetor.models.MenuItem();
				item.setLabel(virtualTourText.getText().toString());
				item.setLinkTarget(detail.getVirtualTourLink());
				// Navigates through the activity's static instance rather than getActivity().
				MainActivity.mainActivityInstance.navigate(item);
				break;
			}
			case R.id.folio_charges_button:
				((MainActivity)getActivity()).startFragment(new FolioChargesListFragment(), "Folio Charges List", null, null, null);
				break;
			case R.id.digital_keys_button:
				// All key checks and routing live in goToDigitalKeys.
				goToDigitalKeys();
				break;

		}

	}

	@Override
	protected void getData()
	{
		// A reservation passed in the arguments is shown at once with no network call.
		detail = (ReservationDetail)getArguments().getSerializable("detail");
		// dataGetted is inherited from the base fragment and records whether a reservation is now
		// held.
		dataGetted = (detail != null);
		if(dataGetted)
		{
			updateUi();
		}
		else
		{
			String lastName = getArguments().getString("lastName");
			String confirmationNumber = getArguments().getString("confirmationNumber");
			ReservationsAPI api = new ReservationsAPI(getActivity());
			// Sends the member reference saved in shared persistent storage along with the two
			// lookup keys from the arguments.
			api.reservationRetrieval(lastName, confirmationNumber, Utils.getSharePersistent(getActivity(), "MEMBER_REFERENCE"), new DefaultHttpCallback()
			{

				@Override
				public void onSuccess(ModelResult modelResult)
				{
					// detail and dataGetted are set before the null check below, so an empty
					// answer leaves detail null and onClick and updateUi keep ignoring it.
					detail = (ReservationDetail)modelResult.getObj();
					dataGetted = (detail != null);
					ReservationDetail reservation = (ReservationDetail) modelResult.getObj();
					// An answer without a reservation fails as a failed lookup does.
					if (reservation == null) {
						Progresser.close();
						Prompt.showDialog(getActivity(), getString(R.string.prompt_error), getString(R.string.prompt_reservation_detail_failed));
						return;
					}
					// Saves the lookup keys, contact fields, room, admin flag and live-call value
					// of the returned reservation through Utils.saveReservationLookup.
					ReservationLookupData lookupData = new ReservationLookupData();
					lookupData.setLastName(reservation.getLastName());
					lookupData.setConfirmationNumber(reservation.getConfirmationNumber());
					lookupData.setEmail(reservation.getEmail());
					lookupData.setPhone(reservation.getPhone());
					lookupData.setRoomId(reservation.getRoomId());
					// Counted as not admin when the reservation carries no digital key status.
					lookupData.setIsDigitalKeyAdmin(reservation.getDigitalKeyStatus() != null && reservation.getDigitalKeyStatus().getIsDigitalKeyAdmin());
					lookupData.setDigitalKeyLiveCall(reservation.getDigitalKeyLiveCall());
					Utils.saveReservationLookup(mainActivity, lookupData);

					// The screen is filled before the progress dialog is closed.
					updateUi();
					Progresser.close();
				}

				@Override
				public void onFailure(int statusCode, String content)
				{
					Progresser.close();
					Prompt.showDialog(getActivity(), getString(R.string.prompt_error), getString(R.string.prompt_reservation_detail_failed));
				}
			});

			// The progress dialog is opened after the request is issued. Either callback closes it.
			Progresser.show(getActivity(), getString(R.string.prompt_getting_data));
		}
	}

	@Override
	protected void updateUi()
	{
		// Returns without touching any view while no reservation is held.
		if(detail == null)
			return;

		guestName.setText(detail.getFirstName() + " " + detail.getLastName());
		// The confirmation number is shown uppercased, e.g. abc123 as ABC123.
		number.setText(detail.getConfirmationNumber().toUpperCase());
		arrival.setText(detail.getArrival());
		depature.setText(detail.getDeparture());
		// String.valueOf passes text, so a numeric night count is not taken as a string resource
		// id by setText.
		days.setText(String.valueOf(detail.getNumberOfNights()));
		accomodations.setText(detail.getAccommodations());
		// The room row is hidden when there is no room number or the app config hides room
		// numbers; otherwise it shows the number.
		if (detail.getRoomNumber() == null || detail.getRoomNumber().length() < 1 || SingleAppConfig.getInstance().getHideRoomNumber()) {
			accomodationsUnit.setVisibility(View.GONE);
		} else {
			accomodationsUnit.setText(detail.getRoomNumber());
		}

		// Amounts arrive as strings and are parsed as doubles, so a non-numeric value throws
		// NumberFormatException; a reservation without an amount shows none. The format uses
		// grouping and two decimals in the default locale, e.g. "1234.5" becomes "$1,234.50".
		totalPrice.setText(StringUtils.isEmpty(detail.getTotalPrice()) ? "" : "$" + String.format("%,.2f", Double.parseDouble(detail.getTotalPrice())));
		deposit.setText(StringUtils.isEmpty(detail.getDepositPaid()) ? "" : "$" + String.format("%,.2f", Double.parseDouble(detail.getDepositPaid())));
		totalBalanceDue.setText(StringUtils.isEmpty(detail.getBalanceDue()) ? "" : "$" + String.format("%,.2f", Double.parseDouble(detail.getBalanceDue())));

		doorKeyCode.setText(detail.getRoomKeyCode());
		// The door key block is shown only when the reservation has a key code.
		doorKeyCodeContainer.setVisibility(StringUtils.isEmpty(detail.getRoomKeyCode()) ? View.GONE : View.VISIBLE);
		// Each action button is shown only when the reservation has the link its click opens, so
		// after updateUi a button with no link is hidden.
		checkin.setVisibility(StringUtils.isEmpty(detail.getExpressCheckInLink()) ? View.GONE : View.VISIBLE);
		modify.setVisibility(StringUtils.isEmpty(detail.getModifyReservationLink()) ? View.GONE : View.VISIBLE);
		// Cancel stays visible if either a cancel link or pop-up text exists, matching the two
		// branches in onClick.
		delete.setVisibility(
				StringUtils.isEmpty(detail.getCancelReservationLink())
						&& StringUtils.isEmpty(detail.getCancelPopUpText()) ? View.GONE : View.VISIBLE);
		checkout.setVisibility(StringUtils.isEmpty(detail.getCheckOutLink()) ? View.GONE : View.VISIBLE);
		bookService.setVisibility(StringUtils.isEmpty(detail.getBookServicesLink()) ? View.GONE : View.VISIBLE);
		virtualTour.setVisibility(StringUtils.isEmpty(detail.getVirtualTourLink()) ? View.GONE : View.VISIBLE);

		// A custom label replaces the layout's default text, uppercased; an empty or null label
		// leaves the default.
		if (detail.getBookServicesButtonLabel() != null && detail.getBookServicesButtonLabel().length() > 0) {
			bookServiceText.setText(detail.getBookServicesButtonLabel().toUpperCase());
		}
		if (detail.getVirtualTourButtonLabel() != null && detail.getVirtualTourButtonLabel().length() > 0) {
			virtualTourText.setText(detail.getVirtualTourButtonLabel().toUpperCase());
		}

		// Folio and digital key buttons depend on app config, not on the reservation.
		folioCharges.setVisibility(SingleAppConfig.getInstance().getShowFolioCharges() ? View.VISIBLE : View.GONE);
		// Hidden when the digital key config is null or inactive; goToDigitalKeys calls
		// getDigitalKeyConfig() without a null check and is reached only through this button.
		digitalKeys.setVisibility(
				SingleAppConfig.getInstance().getDigitalKeyConfig() == null || !SingleAppConfig.getInstance().getDigitalKeyConfig().getIsActive() ? View.GONE : View.VISIBLE);
		// Either the app-wide setting or the reservation's suppress-rate flag hides the three rows
		// at once.
		if (SingleAppConfig.getInstance().getHideReservationInfoMoneyFields()
				|| detail.getSuppressRate())
		{
			layout7.setVisibility(View.GONE);
			layout8.setVisibility(View.GONE);
			layout9.setVisibility(View.GONE);
		}

		// Reservation-supplied headings replace the layout's defaults only when non-empty.
		if (detail.getDepositPaidHeading() != null && detail.getDepositPaidHeading().length() > 0) {
			view8.setText(detail.getDepositPaidHeading());
		}
		if (detail.getBalanceDueHeading() != null && detail.getBalanceDueHeading().length() > 0) {
			view9.setText(detail.getBalanceDueHeading());
		}
		if (detail.getOtherGuestsHeading() != null && detail.getOtherGuestsHeading().length() > 0)
			othersHeading.setText(detail.getOtherGuestsHeading());

		// Concatenating with an empty string passes a String, so a numeric count is shown as text
		// rather than used as a resource id.
		adults.setText("" + detail.getAdults());
		children.setText("" + detail.getChildren());
		others.setText("" + detail.getOthers());

		//add user defined fields, if any; the managing-reservation fragment below is added either way
		if(detail.getUserDefinedFields() != null) {
			// Rows are appended in the list's order.
			for (ReservationDetail.UserDefinedField userDefinedField : detail.getUserDefinedFields()) {
				// Fields with an empty value get no row.
				if(userDefinedField.getFieldValue().isEmpty())
					continue;
				LayoutInflater inflater = (LayoutInflater) getActivity()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Inflated against the container so it gets the container's layout params, but not
				// attached until addView below.
				View view = inflater.inflate(R.layout.user_defined_field, reservationDetailsFields, false);

				((TextView) view.findViewById(R.id.user_defined_field_name)).setText(userDefinedField.getFieldName().toUpperCase());
				((TextView) view.findViewById(R.id.user_defined_field_name)).setTextColor(SingleAppConfig.getInstance().colorForKey("reservation_block_label_heading"));
				((TextView) view.findViewById(R.id.user_defined_field_value)).setText(userDefinedField.getFieldValue());
				((TextView) view.findViewById(R.id.user_defined_field_value)).setTextColor(SingleAppConfig.getInstance().colorForKey("reservation_block_label_text"));
				((LinearLayout)view.findViewById(R.id.layout1)).setBackgroundColor(SingleAppConfig.getInstance().colorForKey("reservation_block_background"));

				// Appended after the container's existing children; each call of updateUi appends
				// the rows again.
				reservationDetailsFields.addView(view);
			}
		}

		// The child fragment is told it sits on the reservation details screen and gets the custom
		// change-button label when the reservation has one.
		ManagingReservationFragment fragment = new ManagingReservationFragment();
		Bundle b = new Bundle();
		b.putString("reservationTargetParameter", "reservationDetails");
		if (detail.getChangeReservationButtonLabel()!=null && detail.getChangeReservationButtonLabel().length()>0) {
			b.putString("changeButtonLabel", detail.getChangeReservationButtonLabel());
		}
		fragment.setArguments(b);
		// commit schedules the transaction, so the child fragment is attached after this method
		// returns.
		getFragmentManager().beginTransaction().add(R.id.managing_reservation_container, fragment, fragment.getTag()).commit();
	}

	/**
	 * Routes the digital key button: to login when it is required and missing; to an error when
	 * the activity's constraints or the reservation status fail; otherwise to the success screen,
	 * the disclaimer, or a request-access page depending on the reservation's key state.
	 */
	private void goToDigitalKeys(){
		// Passes when login is not forced or the user is already logged in.
		boolean canGoTo = !SingleAppConfig.getInstance().getDigitalKeyConfig().getForceUserLogin() || Utils.isLogin(mainActivity);

		if (canGoTo) {
			// On failure this returns with no message of its own.
			canGoTo = mainActivity.checkDigitalKeyConstraints();
			if (!canGoTo) {
				return;
			}
			// The status check runs only when both the configured list and the reservation status
			// are non-empty; otherwise it passes.
			if (SingleAppConfig.getInstance().getDigitalKeyConfig().getReservationStatusList() != null && SingleAppConfig.getInstance().getDigitalKeyConfig().getReservationStatusList().length() > 0
					&& detail.getReservationStatus() != null && detail.getReservationStatus().length() > 0) {
				boolean statusFound = false;
				// Splits on commas with any spaces around them and compares ignoring case, e.g.
				// "Reserved , Checked In" gives Reserved and Checked In, and status "checked in"
				// matches.
				String[] reservationStatusList = SingleAppConfig.getInstance().getDigitalKeyConfig().getReservationStatusList().split("\\s*,\\s*");
				for (String reservationStatus : reservationStatusList) {
					if (reservationStatus.equalsIgnoreCase(detail.getReservationStatus())) {
						statusFound = true;
						break;
					}
				}
				if (!statusFound) {
					canGoTo = false;
				}
			}
			if (canGoTo) {
				// Goes straight to the key screens when there is no key status, the user is admin,
				// the device is validated, the device has no key, no admin exists, or key sharing
				// is off; only a non-admin device holding a key with an admin present and sharing
				// on goes to request access.
				if (detail.getDigitalKeyStatus() == null || detail.getDigitalKeyStatus().getIsDigitalKeyAdmin() || detail.getDigitalKeyStatus().getDeviceHasValidated() || !detail.getDigitalKeyStatus().getDeviceHasDigitalKey() || !detail.getDigitalKeyStatus().getHasDigitalKeyAdmin() || !SingleAppConfig.getInstance().getDigitalKeyConfig().getEnableKeySharing()) {
					// A validated device goes to the success screen.
					if (detail.getDigitalKeyStatus() != null && detail.getDigitalKeyStatus().getDeviceHasValidated()) {
						((MainActivity)getActivity()).startFragment(DigitalKeySuccessFragment.newInstance(true), "Success", null, null, null);
					} else {
						// A reissue message, when present, is shown in a dialog and the disclaimer
						// is opened as well.
						if (detail.getDigitalKeyStatus() != null && detail.getDigitalKeyStatus().getDigitalKeyReissueMessage() != null && detail.getDigitalKeyStatus().getDigitalKeyReissueMessage().length() > 0)
							Prompt.showDialog(getActivity(), "Digital Key Alert", detail.getDigitalKeyStatus().getDigitalKeyReissueMessage());
						((MainActivity)getActivity()).startFragment(DigitalKeyDisclaimerFragment.newInstance(), "Disclaimer", null, null, null);
					}
				} else {
					// Access is requested by navigating to a fixed link target instead of a
					// fragment.
					MenuItem item = new MenuItem();
					item.setLinkTarget("/digitalKeyRequestAccess");
					MainActivity.mainActivityInstance.navigate(item);
				}
			} else {
				// A configured failure message replaces the default text and is shown with an
				// empty title.
				String messageTitle = getString(R.string.prompt_error);
				String message = getString(R.string.digital_key_invalid_reservation);
				if (SingleAppConfig.getInstance().getDigitalKeyConfig().getReservationStatusFailureMessage() != null && SingleAppConfig.getInstance().getDigitalKeyConfig().getReservationStatusFailureMessage().length() > 0) {
					message = SingleAppConfig.getInstance().getDigitalKeyConfig().getReservationStatusFailureMessage();
					messageTitle = "";
				}
				Prompt.showDialog(getActivity(), messageTitle, message);
			}
		} else {
			// Reached only when login is forced and the user is not logged in.
			mainActivity.startFragment(new LoginFragment(), "Login", null, null, null);
		}

	}

	@Override
	public String getScreenName()
	{
		// Same value as Tag.
		return Tag;
	}

}
