/*
 * Shows the folio charges for the saved reservation as a list, with totals for charges and
 * payments. onAttach keeps the activity. onCreateView builds the list with a
 * FolioChargesListAdapter and colors the two subtotal rows. getData requests the charges using the
 * saved lookup's confirmation number and last name. On success the returned list is stored in
 * folioCharges, and updateFolioCharges rebuilds the adapter items, sums the amounts and formats
 * both totals as currency.
 */
package com.seltetor.fragments.folio;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seltetor.R;
import com.seltetor.adapters.FolioChargesListAdapter;
import com.seltetor.adapters.FolioChargesListAdapterItem;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.BaseFragment;
import com.seltetor.models.FolioCharge;
import com.seltetor.models.FolioChargesResult;
import com.seltetor.models.ReservationLookupData;
import com.seltetor.sdk.DefaultHttpCallback;
import com.seltetor.sdk.FolioChargesAPI;
import com.seltetor.sdk.ModelResult;
import com.seltetor.utils.Utils;
import com.seltetor.widgets.dialogs.Progresser;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * updateUi is empty here, so the screen changes only when a charges request succeeds.
 */
public class FolioChargesListFragment extends BaseFragment
{
    public static final String Tag = "Folio Charges List";

    protected Activity mActivity;
    private FolioChargesListAdapter adapter;
    private ListView list;
    private NumberFormat numberFormatter;
    /**
     * Package-private. It is null until a request succeeds and is replaced on each success.
     */
    List<FolioCharge> folioCharges;

    private RelativeLayout folioChargesSubtotals1;
    private RelativeLayout folioChargesSubtotals2;
    private TextView folioChargesSubtotalChargedLabel;
    private TextView folioChargesSubtotalChargedContent;
    private TextView folioChargesSubtitalPaidLabel;
    private TextView folioChargesSubtotalPaidContent;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v;
        // Uses the currency format of the device's default locale for both totals.
        numberFormatter = NumberFormat.getCurrencyInstance();

        // Passing false means the container is used only for layout params, and the framework adds
        // the view itself.
        v = inflater.inflate(R.layout.folio_charges_list, container, false);

        list = v.findViewById(R.id.folioCharges_list);
        // The adapter starts with no items; updateFolioCharges later assigns its item list
        // directly.
        adapter = new FolioChargesListAdapter(mActivity);
        list.setAdapter(adapter);

        //Sub totals Section
        folioChargesSubtotals1 = v.findViewById(R.id.folio_charges_subtotals_1);
        int colorHex = SingleAppConfig.getInstance().colorForKey("common_button_background");;
        folioChargesSubtotals1.setBackgroundColor(colorHex);

        folioChargesSubtotals2 = v.findViewById(R.id.folio_charges_subtotals_2);
        colorHex = SingleAppConfig.getInstance().colorForKey("common_button_background");;
        folioChargesSubtotals2.setBackgroundColor(colorHex);

        folioChargesSubtotalChargedLabel = v.findViewById(R.id.folio_charges_subtotal_charged_label);
        colorHex = SingleAppConfig.getInstance().colorForKey("common_button_text");;
        folioChargesSubtotalChargedLabel.setTextColor(colorHex);
        // The label texts are fixed; the matching content views receive amounts in
        // updateFolioCharges.
        folioChargesSubtotalChargedLabel.setText("Charges");

        folioChargesSubtotalChargedContent = v.findViewById(R.id.folio_charges_subtotal_charged_content);
        colorHex = SingleAppConfig.getInstance().colorForKey("common_button_text");;
        folioChargesSubtotalChargedContent.setTextColor(colorHex);

        folioChargesSubtitalPaidLabel = v.findViewById(R.id.folio_charges_subtotal_paid_label);
        colorHex = SingleAppConfig.getInstance().colorForKey("common_button_text");;
        folioChargesSubtitalPaidLabel.setTextColor(colorHex);
        folioChargesSubtitalPaidLabel.setText("Payments");

        folioChargesSubtotalPaidContent = v.findViewById(R.id.folio_charges_subtotal_paid_content);
        colorHex = SingleAppConfig.getInstance().colorForKey("common_button_text");;
        folioChargesSubtotalPaidContent.setTextColor(colorHex);

        return v;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    protected void updateUi()
    {
    }

    @Override
    protected void getData()
    {
        Progresser.show(getActivity(), getString(R.string.prompt_getting_data));
        FolioChargesAPI api = new FolioChargesAPI(mActivity);

        // The saved lookup supplies both the confirmation number and the last name that identify
        // the folio in the request.
        ReservationLookupData lookup = Utils.GetExistingReservationLookup(getActivity());
        String confNum = lookup.getConfirmationNumber();

        DefaultHttpCallback callback = new DefaultHttpCallback()
        {
            @Override
            public void onSuccess( ModelResult data )
            {
                Progresser.close();
                FolioChargesResult result =(FolioChargesResult) data.getObj();
                // The returned list replaces any earlier one before the views are refreshed.
                folioCharges = result.getFolioCharges();
                updateFolioCharges();
            }

            @Override
            public void onFailure(int resultCode, String clientMessage)
            {
                super.onFailure(resultCode, clientMessage);
            }

        };

        api.getFolioCharges( confNum, lookup.getLastName(), callback );
    }

    /**
     * Example: charges of 100.0 and 50.0 with one payment of 150.0 give totals of 150.0 and 150.0,
     * shown as $150.00 in a US locale. When folioCharges is null, the list and the subtotal
     * visibility are left unchanged, but both totals are still written as zero.
     */
    private void updateFolioCharges()
    {
        // calculate totals
        double totalCharged = 0;
        // An empty list gives zero for both totals and still makes the subtotal rows visible.
        double totalPaid = 0;

        if(folioCharges != null )
        {
            // set list items
            adapter.folioChargesListAdapterItems = new ArrayList<FolioChargesListAdapterItem>();

            // add items and calculate totals
            for( FolioCharge folioCharge: this.folioCharges )
            {
                // add data
                adapter.folioChargesListAdapterItems.add( new FolioChargesListAdapterItem( folioCharge ));
                totalCharged += folioCharge.getAmountCharged();
                totalPaid += folioCharge.getAmountPaid();
            }

            // update the list adapter
            adapter.notifyDataSetChanged();

            //Show the sub totals section.
            folioChargesSubtotals1.setVisibility(View.VISIBLE);
            folioChargesSubtotals2.setVisibility(View.VISIBLE);
        }

        // update the charged and paid
        this.folioChargesSubtotalChargedContent.setText( numberFormatter.format( totalCharged ));
        this.folioChargesSubtotalPaidContent.setText( numberFormatter.format( totalPaid ));
    }


    /**
     * Returns the Tag constant as this screen's name.
     */
    @Override
    public String getScreenName()
    {
        return Tag;
    }
}
