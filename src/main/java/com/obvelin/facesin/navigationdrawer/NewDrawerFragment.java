/*
 * Builds the material navigation drawer and reports taps on its entries to the host activity as
 * numeric ids through MenuItemSelectedListener. onCreateView inflates the layout, attaches this
 * fragment to the clickable direct children of profileLayout, wires the settings, feedback and
 * help buttons, and registers a local broadcast receiver that onDestroyView removes. updateProfile
 * copies the current user's name and photo from FacesInHttpClient into the header. onClick and
 * setSelected share mSelected, the entry shown activated.
 */
package com.obvelin.facesin.navigationdrawer;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.obvelin.facesin.App;
import com.obvelin.facesin.R;
import com.obvelin.facesin.api.FacesInHttpClient;
import com.obvelin.facesin.custom.RoundedImageView;
import com.obvelin.facesin.domain.FacesPerson;
import com.obvelin.facesin.domain.Person;
import com.obvelin.facesin.settings.SettingsActivity;

/**
 * A simple {@link Fragment} subclass.
 */
public class NewDrawerFragment extends Fragment implements View.OnClickListener
{
    private Activity mContext;
    private int mSize;
    /**
     * Holds every view this fragment wires or looks up by tag, including the settings, feedback
     * and help buttons.
     */
    private ViewGroup profileLayout;
    private TextView mSelected;

    private MenuItemSelectedListener listener;
    private BroadcastReceiver meReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            updateProfile();
        }
    };

    public interface MenuItemSelectedListener
    {
        public void onItemSelected(int id);
    }

    public NewDrawerFragment()
    {
        // Required empty public constructor
    }

    /**
     * Rethrows with a clearer message when the host does not implement the listener; onClick still
     * null-checks listener.
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try
        {
            listener = (MenuItemSelectedListener) activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException("Activity Must implement MenuItemSelectedListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.drawer_layout_material, container, false);

        profileLayout = (ViewGroup) root.findViewById(R.id.profileLayout);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        // 48 dp in pixels, e.g. 144 at density 3.0.
        mSize = (int) (48 * dm.density);

        // Only direct clickable children get this listener, and each needs a tag that parses as an
        // int for onClick.
        for (int i = 0; i < profileLayout.getChildCount(); i++)
        {
            View v = profileLayout.getChildAt(i);
            if (v.isClickable())
            {
                v.setOnClickListener(this);
            }
        }

        // Assigned before updateProfile can run, because Picasso and the click handlers below use
        // it.
        mContext = getActivity();

        // Update Me
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(App.CONTEXT);
        // Balanced by the unregister in onDestroyView, so each created view holds one
        // registration.
        lbm.registerReceiver(meReceiver, new IntentFilter("com.obvelin.facesin.action.update.me"));

        if (FacesInHttpClient.getMePerson() != null)
        {
            updateProfile();
        }

        profileLayout.findViewById(R.id.settings).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startActivityDelayed(new Intent(mContext, SettingsActivity.class));
            }
        });

        profileLayout.findViewById(R.id.feedback).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent i = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + mContext.getString(R.string.app_package_name)));
                startActivityDelayed(i);
            }
        });

        profileLayout.findViewById(R.id.help).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("message/rfc822");
                i.putExtra(Intent.EXTRA_EMAIL, new String[] { mContext.getString(R.string.email_help) });
                i.putExtra(Intent.EXTRA_SUBJECT, mContext.getString(R.string.app_name));
                try {
                    // Help launches immediately through the activity and shows a toast when no app
                    // handles the send intent.
                    mContext.startActivity(i);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(mContext, R.string.you_need_to_install_an_email_application_, Toast.LENGTH_SHORT).show();
                }
            }
        });

        return root;
    }

    @Override
    public void onDestroyView()
    {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(App.CONTEXT);
        lbm.unregisterReceiver(meReceiver);
        super.onDestroyView();
    }

    /**
     * Registers the photo as a menu entry on every call, so profilePic also needs a numeric tag;
     * with no current Person nothing else changes.
     */
    public void updateProfile()
    {
        RoundedImageView iv = (RoundedImageView) profileLayout.findViewById(R.id.profilePic);
        iv.setOnClickListener(this);
        TextView tv = (TextView) profileLayout.findViewById(R.id.profileName);

        Person me = FacesInHttpClient.getMePerson();
        FacesPerson fp = FacesInHttpClient.getMeFacesPerson();

        if (me != null) {
            // A first face id of "0" hides the header; otherwise it is made visible only when a
            // face record exists, and name and photo load either way.
            if (fp != null && fp.faces != null && fp.faces[0].id.equals("0")) {
                profileLayout.setVisibility(View.INVISIBLE);
            } else {
                if (fp != null && fp.faces != null && !fp.faces[0].id.equals("0")) {
                    profileLayout.setVisibility(View.VISIBLE);
                }

                tv.setText(me.cn);

                // profile_pic shows while loading and on error; the cast requires RoundedImageView
                // to implement Picasso's Target.
                Picasso.with(mContext)
                        .load(me.photo)
                        .placeholder(R.drawable.profile_pic)
                        .error(R.drawable.profile_pic)
                        .resize(mSize, mSize)
                        .centerCrop()
                        .into((Target) iv);
            }
        }
    }

    @Override
    public void onClick(View v)
    {
        // A tapped view with no tag or a non-numeric one throws here before the listener is
        // reached.
        int tagId = Integer.parseInt(v.getTag().toString());
        if (listener != null)
        {
            listener.onItemSelected(tagId);
        }
        // Tag 4 is reported but never becomes the activated entry.
        if (tagId != 4)
        {
            setSelected(v.getTag());
        }
    }

    /**
     * Deactivating the previous entry first leaves only the latest one activated by this method;
     * the tag must belong to a TextView under profileLayout.
     */
    public void setSelected(Object tag)
    {
        TextView v = (TextView) profileLayout.findViewWithTag(tag);

        if (mSelected != null)
        {
            mSelected.setActivated(false);
        }

        mSelected = v;
        mSelected.setActivated(true);
    }

    /**
     * Posts the launch to the main thread 250 ms later; the fragment must still be attached when
     * it runs, since startActivity is called then.
     */
    private void startActivityDelayed(final Intent i)
    {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                startActivity(i);
            }
        }, 250);
    }

}
