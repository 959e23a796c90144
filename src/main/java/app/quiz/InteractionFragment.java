/*
 * Base fragment that, once attached, holds the host as a PollController.PollHost and the
 * PollController it supplies, and clears both on detach.
 */
package app.quiz;

import android.content.Context;

import androidx.fragment.app.Fragment;

public class InteractionFragment extends Fragment {

    /**
     * Both fields are null before onAttach and after onDetach.
     */
    public PollController.PollHost listener;
    public PollController dataSource;

    @Override
    public void onDetach() {
        // flags the base detach handling as done
        super.onDetach();
        listener = null;
        dataSource = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof PollController.PollHost) {
            listener =  (PollController.PollHost) context;
            dataSource = listener.getPollController();
        } else {
            // Attaching to a host that is not a PollHost fails at once instead of leaving the
            // fields null.
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

}
