/*
 * Holds one text value for the scan page as LiveData, handing observers only the read-only view.
 */
package com.bratero.radar.ui.scanFragment;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class ScanViewModel extends ViewModel {

    private MutableLiveData<String> mText = new MutableLiveData<>();

    public LiveData<String> getText() {
        return mText;
    }
}
