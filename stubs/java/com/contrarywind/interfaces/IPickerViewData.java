// Stand-in for Android-PickerView (com.contrarywind): the text a picker item shows; not the library's code.
package com.contrarywind.interfaces;

public interface IPickerViewData {
    String getPickerViewText();
}
