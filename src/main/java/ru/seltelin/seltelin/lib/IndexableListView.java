package ru.seltelin.seltelin.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * ListView с быстрой прокруткой по буквенному индексу: буквы берутся из адаптера,
 * реализующего SectionIndexer (см. ParfumAdapter).
 */
public class IndexableListView extends ListView {

    public IndexableListView(Context context) {
        super(context);
    }

    public IndexableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IndexableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setFastScrollEnabled(boolean enabled) {
        super.setFastScrollEnabled(enabled);
        // Буквенный индекс показывается всегда, а не только во время прокрутки
        setFastScrollAlwaysVisible(enabled);
    }
}
