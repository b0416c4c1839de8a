/*
 * Stand-in for the com.bigkoo.pickerview picker library, which no registry serves: three linked
 * single-choice ListViews (tags "options1", "options2", "options3") in a dialog. Choosing an entry
 * in one list fills the next with its children and selects their first entry; OK ("submit") calls
 * onOptionsSelect(options1, options2, options3, null) with the chosen positions.
 */
package com.bigkoo.pickerview.view;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.bigkoo.pickerview.listener.OnOptionsSelectListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OptionsPickerView extends BasePickerView {
    private final OnOptionsSelectListener mListener;
    private final ListView[] mLists = new ListView[3];
    private final int[] mSelected = new int[3];
    private List<?> mOptions2;
    private List<?> mOptions3;

    public OptionsPickerView(Context context, String title, OnOptionsSelectListener listener) {
        super(context, "options_picker", title);
        mListener = listener;
        LinearLayout row = new LinearLayout(context);
        for (int i = 0; i < 3; i++) {
            final int level = i;
            ListView list = new ListView(context);
            list.setTag("options" + (i + 1));
            list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    select(level, position);
                }
            });
            row.addView(list, new LinearLayout.LayoutParams(0, dp(200), 1));
            mLists[i] = list;
        }
        mContainer.addView(row);
        addButtons(null);
    }

    /**
     * options2Items.get(p) holds the children of options1Items.get(p), options3Items.get(p).get(c)
     * those of options2Items.get(p).get(c). An item shows its getPickerViewText(), if it has one,
     * else its toString().
     */
    public void setPicker(List<?> options1Items, List<?> options2Items, List<?> options3Items) {
        mOptions2 = options2Items;
        mOptions3 = options3Items;
        fill(0, options1Items);
        select(0, 0);
    }

    @Override
    void onSubmit() {
        mListener.onOptionsSelect(mSelected[0], mSelected[1], mSelected[2], null);
    }

    private void select(int level, int position) {
        mSelected[level] = position;
        if (position < mLists[level].getCount())
            mLists[level].setItemChecked(position, true);
        if (level == 0) {
            fill(1, at(mOptions2, position));
            select(1, 0);
        } else if (level == 1) {
            fill(2, at(at(mOptions3, mSelected[0]), position));
            select(2, 0);
        }
    }

    private void fill(int level, List<?> items) {
        List<String> texts = new ArrayList<>();
        for (Object item : items)
            texts.add(text(item));
        mLists[level].setAdapter(new ArrayAdapter<>(mContext, android.R.layout.simple_list_item_single_choice, texts));
    }

    private static List<?> at(List<?> lists, int i) {
        return lists != null && i < lists.size() ? (List<?>) lists.get(i) : Collections.emptyList();
    }

    private static String text(Object item) {
        try {
            return String.valueOf(item.getClass().getMethod("getPickerViewText").invoke(item));
        } catch (Exception e) {
            return String.valueOf(item);
        }
    }
}
