/*
 * Shows six round color buttons in a bottom sheet and reports the picked color to the hosting
 * activity. The layout is inflated in onCreateView, and then onViewCreated finds each button,
 * tints its circle with a color resource and wires a click handler. onAttach stores the host as
 * the listener, or throws if the host does not implement the callback interface, and onDetach
 * clears it. Each click sends the color int to the listener, re-reading the host activity first if
 * the field is null, and then closes the sheet.
 */
package com.fennovan;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

/**
 * A bottom sheet that lets the user pick a color.
 * Activities that contain this fragment must implement the
 * {@link ColorPickerFragment.OnColorPickerFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link ColorPickerFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ColorPickerFragment extends BottomSheetDialogFragment {

    /**
     * The button fields are assigned in onViewCreated and stay null until that has run.
     */
    private ImageView redBtn;
    private ImageView yellowBtn;
    private ImageView blueBtn;
    private ImageView purpleBtn;
    private ImageView greenBtn;
    private ImageView whiteBtn;
    /**
     * Holds the host activity. It is set in onAttach, cleared in onDetach, and filled again lazily
     * by the click handlers if they find it null.
     */
    private OnColorPickerFragmentInteractionListener mListener;

    public ColorPickerFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment ColorPickerFragment.
     */
    public static ColorPickerFragment newInstance() {
        // No arguments bundle is attached, so the fragment carries no state of its own that must
        // be restored.
        return new ColorPickerFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_color_picker, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        // Initialize color buttons
        redBtn = (ImageView) view.findViewById(R.id.redBtn);
        yellowBtn = (ImageView) view.findViewById(R.id.yellowBtn);
        blueBtn = (ImageView) view.findViewById(R.id.blueBtn);
        purpleBtn = (ImageView) view.findViewById(R.id.purpleBtn);
        greenBtn = (ImageView) view.findViewById(R.id.greenBtn);
        whiteBtn = (ImageView) view.findViewById(R.id.whiteBtn);

        // These colors are resolved once and kept in final locals, so the anonymous click handlers
        // can capture them. Because the same int tints a circle and is later reported, the host
        // receives exactly the color the user saw.
        final int red = getResources().getColor(R.color.nv_red);
        final int yellow = getResources().getColor(R.color.nv_yellow);
        final int blue = getResources().getColor(R.color.nv_blue);
        final int green = getResources().getColor(R.color.nv_green);
        final int purple = getResources().getColor(R.color.nv_purple);
        final int white = getResources().getColor(R.color.white);

        // The cast requires that each button's background in the layout is a shape drawable; any
        // other background type throws ClassCastException here. setColor replaces the shape's fill
        // color.
        GradientDrawable redCircle = (GradientDrawable) redBtn.getBackground();
        redCircle.setColor(red);
        
        GradientDrawable yellowCircle = (GradientDrawable) yellowBtn.getBackground();
        yellowCircle.setColor(yellow);

        GradientDrawable blueCircle = (GradientDrawable) blueBtn.getBackground();
        blueCircle.setColor(blue);

        GradientDrawable purpleCircle = (GradientDrawable) purpleBtn.getBackground();
        purpleCircle.setColor(purple);

        GradientDrawable greenCircle = (GradientDrawable) greenBtn.getBackground();
        greenCircle.setColor(green);

        GradientDrawable whiteCircle = (GradientDrawable) whiteBtn.getBackground();
        whiteCircle.setColor(white);
        
        // Each handler follows the same three steps: find a listener, pass it this button's color
        // int, then dismiss. The handlers differ only in the captured color.
        redBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onColorPickerFragmentInteraction(red);
                } else {
                    // The fallback uses the host activity, which is the same object onAttach
                    // stores once it has passed the interface check.
                    mListener = (OnColorPickerFragmentInteractionListener) getActivity();
                    mListener.onColorPickerFragmentInteraction(red);
                }
                // Dismissing after the callback means the host gets the color before the sheet
                // closes, and every tap ends the picker.
                dismiss();
            }
        });
        
        
        yellowBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onColorPickerFragmentInteraction(yellow);
                } else {
                    mListener = (OnColorPickerFragmentInteractionListener) getActivity();
                    mListener.onColorPickerFragmentInteraction(yellow);
                }
                dismiss();
            }
        });

        blueBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onColorPickerFragmentInteraction(blue);
                } else {
                    mListener = (OnColorPickerFragmentInteractionListener) getActivity();
                    mListener.onColorPickerFragmentInteraction(blue);
                }
                dismiss();
            }
        });

        purpleBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onColorPickerFragmentInteraction(purple);
                } else {
                    mListener = (OnColorPickerFragmentInteractionListener) getActivity();
                    mListener.onColorPickerFragmentInteraction(purple);
                }
                dismiss();
            }
        });

        greenBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onColorPickerFragmentInteraction(green);
                } else {
                    mListener = (OnColorPickerFragmentInteractionListener) getActivity();
                    mListener.onColorPickerFragmentInteraction(green);
                }
                dismiss();
            }
        });

        // White is resolved from the plain white color resource, not from the nv_ set used by the
        // other five buttons.
        whiteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onColorPickerFragmentInteraction(white);
                } else {
                    mListener = (OnColorPickerFragmentInteractionListener) getActivity();
                    mListener.onColorPickerFragmentInteraction(white);
                }
                dismiss();
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Checking at attach time makes a host without the interface fail as soon as the sheet
        // opens, not on the first tap.
        if (context instanceof OnColorPickerFragmentInteractionListener) {
            mListener = (OnColorPickerFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the field drops the reference to the activity the fragment is leaving.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to receive the picked color.
     */
    public interface OnColorPickerFragmentInteractionListener {
        /**
         * The color is a resolved ARGB int, not a color resource id, so it can be applied
         * directly.
         */
        void onColorPickerFragmentInteraction(int color);
    }
}
