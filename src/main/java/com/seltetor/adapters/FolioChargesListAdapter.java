package com.seltetor.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.seltetor.R;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.models.FolioCharge;
import com.seltetor.utils.DateUtils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the folio charges list. Each row (folio_charges_list_item) shows a folio line's date, description, amount charged
 * and amount paid; amounts use the device locale's currency format, like the totals below the list.
 */
public class FolioChargesListAdapter extends BaseAdapter {

    /** The rows; FolioChargesListFragment replaces this list and then calls notifyDataSetChanged. */
    public List<FolioChargesListAdapterItem> folioChargesListAdapterItems = new ArrayList<FolioChargesListAdapterItem>();

    private Activity activity;
    /**
     * Currency format of the device's default locale at the time the adapter is made; a later
     * locale change doesn't affect it. For example, 12.5 shows as "$12.50" under en_US.
     */
    private NumberFormat numberFormatter = NumberFormat.getCurrencyInstance();

    public FolioChargesListAdapter(Activity activity) {
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return folioChargesListAdapterItems.size();
    }

    @Override
    public FolioChargesListAdapterItem getItem(int position) {
        return folioChargesListAdapterItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is only the position, so it says nothing about which charge the row holds once
        // the list is replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            // The row is not attached to the parent here; the list view adds the returned row
            // itself.
            row = activity.getLayoutInflater().inflate(R.layout.folio_charges_list_item, parent, false);
        }
        FolioCharge folioCharge = getItem(position).getFolioCharge();
        // The date is shown like the reservation dates, e.g. "2021-07-04T15:00:00" as "07/04/21".
        setText(row, R.id.folio_charge_date, DateUtils.getDateString(folioCharge.getDate(), "yyyy-MM-dd'T'HH:mm:ss", "MM/dd/yy"));
        setText(row, R.id.folio_charge_description, folioCharge.getDescription());
        setText(row, R.id.folio_charge_amount_charged, numberFormatter.format(folioCharge.getAmountCharged()));
        setText(row, R.id.folio_charge_amount_paid, numberFormatter.format(folioCharge.getAmountPaid()));
        return row;
    }

    /**
     * Sets both text and config colour on every bind, so a recycled row never keeps another row's
     * values.
     */
    private static void setText(View row, int id, String text) {
        TextView view = row.findViewById(id);
        view.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));
        view.setText(text);
    }
}
