/*
 * Shows each ListItem's two names in rowLayout and answers SectionIndexer lookups for the
 * fast-scroll index. The sections are built once in the constructor from the items as they are at
 * that moment.
 */
package com.raltario.android;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A row per list item with its two names. Pesticide rows take their background by Type: H the
 * first selector, I the second, FI the third and F the fourth; every other row (and any selector
 * passed as 0) takes the first. The fast-scroll index has a section per run of equal first
 * characters, in list order.
 */
public class ListAdapter extends ArrayAdapter<ListItem> implements SectionIndexer
{
    private LayoutInflater inflater;
    private int rowLayout;
    private int[] selectors;
    private ArrayList<String> sections = new ArrayList<String>();
    private ArrayList<Integer> sectionPositions = new ArrayList<Integer>();

    public ListAdapter(Context context, int textViewResourceId, ArrayList<ListItem> items, int rowLayout, int selector1, int selector2, int selector3, int selector4)
    {
        super(context, textViewResourceId, items);
        inflater = LayoutInflater.from(context);
        this.rowLayout = rowLayout;
        // Indexed by type in getView: 0 for H and any other type, 1 for I, 2 for FI, 3 for F.
        selectors = new int[] { selector1, selector2, selector3, selector4 };

        for (int i = 0; i < items.size(); i++)
        {
            String section = String.valueOf(items.get(i).firstCharacter);
            // A new section starts only where the first character changes; first characters A, A,
            // B, A give sections A, B, A at positions 0, 2 and 3.
            if (sections.isEmpty() || !sections.get(sections.size() - 1).equals(section))
            {
                sections.add(section);
                sectionPositions.add(i);
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View vi = convertView;
        if (vi == null)
            vi = inflater.inflate(rowLayout, parent, false);

        ListItem item = getItem(position);
        ((TextView)vi.findViewById(R.id.name1)).setText(item.name1);
        ((TextView)vi.findViewById(R.id.name2)).setText(item.name2);

        // Set on every row, as a recycled row keeps the background it had
        int selector = selectors["I".equals(item.type) ? 1 : "FI".equals(item.type) ? 2 : "F".equals(item.type) ? 3 : 0];
        // A selector passed as 0 falls back to the first selector.
        vi.setBackgroundResource(selector != 0 ? selector : selectors[0]);

        return vi;
    }

    public Object[] getSections()
    {
        return sections.toArray();
    }

    public int getPositionForSection(int section)
    {
        if (sections.isEmpty())
            return 0;
        // Clamps the section to the valid range, so section 7 with three sections returns section
        // 2's position.
        return sectionPositions.get(Math.max(0, Math.min(section, sections.size() - 1)));
    }

    public int getSectionForPosition(int position)
    {
        int section = 0;
        // Walks to the last section that starts at or before the position; with starts 0, 2 and 3,
        // position 2 gives section 1, and an empty list gives 0.
        while (section + 1 < sectionPositions.size() && sectionPositions.get(section + 1) <= position)
            section++;
        return section;
    }
}
