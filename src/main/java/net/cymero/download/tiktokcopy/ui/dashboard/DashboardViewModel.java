/*
 * Holds one fixed text as LiveData: it is set once in the constructor and exposed read-only for
 * the dashboard screen to observe.
 */
package net.cymero.download.tiktokcopy.ui.dashboard;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class DashboardViewModel extends ViewModel {

    private MutableLiveData<String> text;

    public DashboardViewModel() {
        text = new MutableLiveData<>();
        text.setValue("This is dashboard fragment");
    }

    public LiveData<String> getText() {
        return text;
    }
}
