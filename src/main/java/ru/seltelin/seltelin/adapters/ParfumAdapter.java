/*
 * Builds a letter index for a list of names in one pass in the constructor. Each name's first
 * character, upper-cased, becomes a section the first time it appears. Two lookup tables map
 * sections to their first row and rows to their section. The SectionIndexer methods only read
 * these tables and clamp out-of-range arguments to the valid range.
 */
package ru.seltelin.seltelin.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.SectionIndexer;

import java.util.ArrayList;

/**
 * Адаптер списка брендов. Секции - первые буквы названий в порядке списка,
 * по ним работает буквенный индекс IndexableListView.
 */
public class ParfumAdapter extends ArrayAdapter<String> implements SectionIndexer {

    private ArrayList<String> sections = new ArrayList<>();
    private ArrayList<Integer> sectionPositions = new ArrayList<>();
    private int[] positionSections;

    public ParfumAdapter(Context context, int layout, ArrayList<String> items) {
        super(context, layout, items);
        positionSections = new int[items.size()];
        // Sections follow order of first appearance, not the alphabet. For "alpha", "Beta", "apex"
        // the sections are A and B, sectionPositions is 0, 1 and positionSections is 0, 1, 0.
        for (int i = 0; i < items.size(); i++) {
            String letter = letter(items.get(i));
            int section = sections.indexOf(letter);
            if (section < 0) {
                section = sections.size();
                sections.add(letter);
                sectionPositions.add(i);
            }
            positionSections[i] = section;
        }
    }

    private static String letter(String name) {
        // Null or empty names share the "#" section.
        return name == null || name.isEmpty() ? "#" : name.substring(0, 1).toUpperCase();
    }

    @Override
    public Object[] getSections() {
        return sections.toArray();
    }

    @Override
    public int getPositionForSection(int section) {
        // With no items there are no sections, and every lookup returns 0.
        if (sections.isEmpty()) return 0;
        section = Math.max(0, Math.min(section, sections.size() - 1));
        return sectionPositions.get(section);
    }

    @Override
    public int getSectionForPosition(int position) {
        if (positionSections.length == 0) return 0;
        position = Math.max(0, Math.min(position, positionSections.length - 1));
        return positionSections[position];
    }
}
