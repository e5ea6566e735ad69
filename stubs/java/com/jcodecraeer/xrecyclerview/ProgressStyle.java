// Stand-in for XRecyclerView (com.jcodecraeer.xrecyclerview): the load-more indicator style names; not the library's code.
package com.jcodecraeer.xrecyclerview;

public class ProgressStyle {
    public static final int SquareSpin = 4;
}
