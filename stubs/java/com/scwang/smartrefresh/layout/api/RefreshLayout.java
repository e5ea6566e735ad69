// Stand-in for SmartRefreshLayout (com.scwang.smartrefresh.layout): the type handed to OnRefreshListener; not the library's code.
package com.scwang.smartrefresh.layout.api;

public interface RefreshLayout {
}
