package com.brasario.main.utils;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

/**
 * A tab or screen fragment that keeps its own stack of child fragments. Children are shown in
 * a view of this fragment's layout, and back pops them one at a time.
 */
public class BaseContainerFragment extends Fragment {

	/**
	 * Shows the fragment in containerViewId through the child fragment manager, replacing what
	 * is there. With addToBackStack, popFragment brings the previous content back.
	 */
	public void replaceFragment(Fragment fragment, boolean addToBackStack, int containerViewId) {
		FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
		if (addToBackStack) {
			transaction.addToBackStack(null);
		}
		transaction.replace(containerViewId, fragment);
		transaction.commit();
		getChildFragmentManager().executePendingTransactions();
	}

	/**
	 * Pops the top child fragment. Returns false when the child back stack is empty, so the
	 * caller can handle back itself.
	 */
	public boolean popFragment() {
		boolean isPop = false;
		if (getChildFragmentManager().getBackStackEntryCount() > 0) {
			isPop = true;
			getChildFragmentManager().popBackStack();
		}
		return isPop;
	}
}
