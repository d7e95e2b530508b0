// Stand-in for the tab strip's icon adapter: a pager adapter that also gives each page's icon.
package com.viewpagerindicator;

public interface b {
    /** The icon (drawable resource) of page index. */
    int a(int index);

    /** The number of pages. */
    int getCount();
}
