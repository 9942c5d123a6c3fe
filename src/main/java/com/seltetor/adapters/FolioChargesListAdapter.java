package com.seltetor.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seltetor.config.SingleAppConfig;
import com.seltetor.models.FolioCharge;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the folio charges list. Each row shows a folio line's date, description, amount charged
 * and amount paid; amounts use the device locale's currency format, like the totals below the list.
 */
public class FolioChargesListAdapter extends BaseAdapter {

    /** The rows; FolioChargesListFragment replaces this list and then calls notifyDataSetChanged. */
    public List<FolioChargesListAdapterItem> folioChargesListAdapterItems = new ArrayList<FolioChargesListAdapterItem>();

    private Activity activity;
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout row = (LinearLayout) convertView;
        if (row == null) {
            // Date, description, amount charged and amount paid side by side.
            row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            int[] weights = {1, 2, 1, 1};
            for (int weight : weights) {
                TextView text = new TextView(activity);
                text.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));
                row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, weight));
            }
        }
        FolioCharge folioCharge = getItem(position).getFolioCharge();
        ((TextView) row.getChildAt(0)).setText(folioCharge.getDate());
        ((TextView) row.getChildAt(1)).setText(folioCharge.getDescription());
        ((TextView) row.getChildAt(2)).setText(numberFormatter.format(folioCharge.getAmountCharged()));
        ((TextView) row.getChildAt(3)).setText(numberFormatter.format(folioCharge.getAmountPaid()));
        return row;
    }
}
