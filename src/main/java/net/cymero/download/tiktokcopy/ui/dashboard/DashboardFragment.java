/*
 * Shows the dashboard text from DashboardViewModel in a single TextView. The view is updated each
 * time the ViewModel's LiveData value changes.
 */
package net.cymero.download.tiktokcopy.ui.dashboard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import net.cymero.download.tiktokcopy.R;

public class DashboardFragment extends Fragment {

    private DashboardViewModel viewModel;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // NewInstanceFactory builds the ViewModel through its no-argument constructor. Scoping it
        // to this fragment keeps the same instance when the view is recreated.
        viewModel = new ViewModelProvider(this,
                new ViewModelProvider.NewInstanceFactory()).get(DashboardViewModel.class);
        View root = inflater.inflate(R.layout.fragment_dashboard, container, false);
        final TextView textView = root.findViewById(R.id.text_dashboard);
        // The observer is tied to the view lifecycle, so it stops when the view is destroyed. A
        // new view gets the current value delivered again.
        viewModel.getText().observe(getViewLifecycleOwner(), new Observer<String>() {
            @Override
            public void onChanged(@Nullable String s) {
                textView.setText(s);
            }
        });
        return root;
    }
}
