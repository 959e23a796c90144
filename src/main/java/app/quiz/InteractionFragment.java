package app.quiz;

import android.content.Context;

import c.l.b.m;

public class InteractionFragment extends m {

    public PollController.PollHost listener;
    public PollController dataSource;

    @Override
    public void N0() {
        // flags the base detach handling as done
        G = true;
        listener = null;
        dataSource = null;
    }

    @Override
    public void C0(Context context) {
        super.C0(context);

        if (context instanceof PollController.PollHost) {
            listener =  (PollController.PollHost) context;
            dataSource = listener.getPollController();
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

}
