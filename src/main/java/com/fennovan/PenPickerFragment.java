/*
 * Shows a bottom sheet with three buttons, each of which picks a pen type (line, oval or arrow),
 * reports it to the host activity through OnPenPickerFragmentInteractionListener and then closes
 * the sheet. onAttach takes the listener from the host context and throws for a host that lacks
 * the interface, and onDetach clears the listener again. When a click finds the listener cleared,
 * it casts the current activity to the listener type before calling it.
 */
package com.fennovan;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.fennovan.model.DrawingView;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link PenPickerFragment.OnPenPickerFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link PenPickerFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class PenPickerFragment extends BottomSheetDialogFragment {

    /**
     * Set in onAttach and cleared in onDetach; the click handlers fetch it again from the activity
     * when it is null.
     */
    private OnPenPickerFragmentInteractionListener mListener;
    private Button lineBtn;
    private Button ovalBtn;
    private Button arrowBtn;

    public PenPickerFragment() {
        // Required empty public constructor
    }

    public static PenPickerFragment newInstance() {
        return new PenPickerFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_pen_picker, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The buttons exist only after onCreateView has inflated the layout, so they are looked up
        // here.
        lineBtn = view.findViewById(R.id.lineBtn);
        ovalBtn = view.findViewById(R.id.ovalBtn);
        arrowBtn = view.findViewById(R.id.arrowBtn);

        lineBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    mListener.onPenPickerFragmentInteraction(DrawingView.PenTypes.LINE);
                } else {
                    // Falls back to the activity when the reference was cleared; the cast throws
                    // if the activity lacks the interface.
                    mListener = (OnPenPickerFragmentInteractionListener) getActivity();
                    mListener.onPenPickerFragmentInteraction(DrawingView.PenTypes.LINE);
                }
                // The sheet closes after each pick, so one tap selects exactly one pen.
                dismiss();
            }
        });

        ovalBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    mListener.onPenPickerFragmentInteraction(DrawingView.PenTypes.OVAL);
                } else {
                    mListener = (OnPenPickerFragmentInteractionListener) getActivity();
                    mListener.onPenPickerFragmentInteraction(DrawingView.PenTypes.OVAL);
                }
                dismiss();
            }
        });

        arrowBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    mListener.onPenPickerFragmentInteraction(DrawingView.PenTypes.ARROW);
                } else {
                    mListener = (OnPenPickerFragmentInteractionListener) getActivity();
                    mListener.onPenPickerFragmentInteraction(DrawingView.PenTypes.ARROW);
                }
                dismiss();
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time, so a host that cannot take the pick is caught before any button is
        // tapped.
        if (context instanceof OnPenPickerFragmentInteractionListener) {
            mListener = (OnPenPickerFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so that the fragment keeps no reference to an activity it has left.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnPenPickerFragmentInteractionListener {
        /**
         * Called once per tap with the chosen pen type, before the sheet is dismissed.
         */
        void onPenPickerFragmentInteraction(DrawingView.PenTypes penType);
    }
}
