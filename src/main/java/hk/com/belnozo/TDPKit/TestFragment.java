/*
 * Shows a fixed eight-entry list and turns taps into calls on the TDPKitManager singleton. The
 * first two entries open fixed documents. The next three resize the RelativeLayout of the
 * manager's TDPKitView to square pixel sizes. The remaining entries have no action.
 */
package hk.com.belnozo.TDPKit;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class TestFragment extends Fragment {
	private static final String TAG = "TestFragement";
	ListView listView;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
							 @Nullable Bundle savedInstanceStatee) {
		// The list layout is inflated without attaching it; the framework adds it to the
		// container.
		return inflater.inflate(R.layout.activity_list_view_android_example, container, false);
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {

		// Get ListView object from xml
		listView = (ListView) getActivity().findViewById(R.id.list);

		// Defined Array values to show in ListView
		String[] values = new String[] { "Test Tower",
				"STEMChallenge",
				"400x400",
				"600x600",
				"700x700",
				"Nothing",
				"Nothing",
				"Nothing"
		};

		// Define a new Adapter
		// First parameter - Context
		// Second parameter - Layout for the row
		// Third parameter - ID of the TextView to which the data is written
		// Forth - the Array of data

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_list_item_1, android.R.id.text1, values);

		// Assign adapter to ListView
		listView.setAdapter(adapter);

		// ListView Item Click Listener
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
									int position, long id) {

				// ListView Clicked item index
				int itemPosition     = position;

				// ListView Clicked item value
				String  itemValue    = (String) listView.getItemAtPosition(position);

				// Only positions 0 to 4 have an action; a tap at 5, 6 or 7 falls through every
				// branch and does nothing.
				if (itemPosition == 0)
				{
					// Positions 0 and 1 give fixed document addresses to the manager to open.
					TDPKitManager.getInstance().openUrl("http://dev.example/abcd.tdp");
					return;
				}
				else if (itemPosition == 1)
				{
					TDPKitManager.getInstance().openUrl("http://files.example/STEMChallenge/201703/TDP/start.tdp");
				}
				else if (itemPosition == 2)
				{
					// The view's current LayoutParams object is changed in place and then set
					// again, which makes the layout apply the new 400 by 400 pixel size.
					ViewGroup.LayoutParams params = TDPKitManager.getInstance().getTDPKitView().getRelativeLayout().getLayoutParams();
					params.width  = 400;
					params.height = 400;

					TDPKitManager.getInstance().getTDPKitView().getRelativeLayout().setLayoutParams(params);

					return;
				}
				else if (itemPosition == 3)
				{
					ViewGroup.LayoutParams params = TDPKitManager.getInstance().getTDPKitView().getRelativeLayout().getLayoutParams();
					params.width  = 600;
					params.height = 600;

					TDPKitManager.getInstance().getTDPKitView().getRelativeLayout().setLayoutParams(params);

					return;
				}
				else if (itemPosition == 4)
				{
					ViewGroup.LayoutParams params = TDPKitManager.getInstance().getTDPKitView().getRelativeLayout().getLayoutParams();
					// Position 4 applies 720 by 720 pixels, in the same way as the two entries
					// above.
					params.width  = 720;
					params.height = 720;

					TDPKitManager.getInstance().getTDPKitView().getRelativeLayout().setLayoutParams(params);

					return;
				}
			}

		});

	}
}
