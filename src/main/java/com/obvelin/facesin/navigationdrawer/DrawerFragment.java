/*
 * Builds the navigation drawer view and turns taps on its entries into numeric ids for the host
 * activity, which must implement MenuItemSelectedListener. onAttach captures that listener.
 * onCreateView inflates the layout, wires the settings, feedback, help and profile views and the
 * navigation entries, and registers a local broadcast receiver that onDestroyView removes.
 * updateProfile copies the current user from FacesInHttpClient into the profile area, and onClick
 * and setSelected share mSelected, the entry shown in bold.
 */
package com.obvelin.facesin.navigationdrawer;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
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

public class DrawerFragment extends Fragment implements View.OnClickListener
{
    private Activity mContext;
    private int mSize;
    private ViewGroup layout, top;
    private View profileLayout;

    /**
     * The entry last made bold by setSelected, or null before the first selection.
     */
    private TextView mSelected;

    private MenuItemSelectedListener listener;

    /**
     * Refreshes the profile area whenever the update action is broadcast locally.
     */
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

    public DrawerFragment()
    {
        // Required empty public constructor
    }

    /**
     * Fails fast with a ClassCastException when the host activity does not implement
     * MenuItemSelectedListener, so onClick can call listener without a check.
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
        mContext = getActivity();

        DisplayMetrics dm = getResources().getDisplayMetrics();
        // 48 dp converted to pixels, e.g. 96 at density 2.0 or 72 at density 1.5; the profile
        // photo is resized to this square.
        mSize = (int) (48 * dm.density);

        top = (ViewGroup) inflater.inflate(R.layout.drawer_layout, null);

        layout = (ViewGroup) top.findViewById (R.id.navigationLayout);

        top.findViewById(R.id.settings).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startActivity(new Intent(mContext, SettingsActivity.class));
            }
        });

        top.findViewById(R.id.feedback).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent i = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + mContext.getString(R.string.app_package_name)));
                startActivity(i);
            }
        });

        top.findViewById(R.id.help).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("message/rfc822");
                i.putExtra(Intent.EXTRA_EMAIL, new String[] { mContext.getString(R.string.email_help) });
                i.putExtra(Intent.EXTRA_SUBJECT, mContext.getString(R.string.app_name));
                try {
                    // With no activity able to handle the send intent, a short toast is shown
                    // instead.
                    mContext.startActivity(i);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(mContext, R.string.you_need_to_install_an_email_application_, Toast.LENGTH_SHORT).show();
                }
            }
        });

        profileLayout = top.findViewById(R.id.profileLayout);
        profileLayout.setOnClickListener(this);

        // Only direct, clickable children of navigationLayout get this fragment as listener; each
        // needs a tag whose string form parses as an int, since onClick parses it.
        for (int i = 0; i < layout.getChildCount(); i++)
        {
            View v = layout.getChildAt(i);
            if (v.isClickable())
            {
                v.setOnClickListener(this);
            }
        }

        // Update Me
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(App.CONTEXT);
        // Balanced by the unregister in onDestroyView, so each created view holds one
        // registration.
        lbm.registerReceiver(meReceiver, new IntentFilter("com.obvelin.facesin.action.update.me"));

        if (FacesInHttpClient.getMePerson() != null)
        {
            updateProfile();
        }

        return top;
    }

    @Override
    public void onDestroyView()
    {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(App.CONTEXT);
        lbm.unregisterReceiver(meReceiver);
        super.onDestroyView();
    }

    public void updateProfile()
    {
        RoundedImageView iv = (RoundedImageView) profileLayout.findViewById(R.id.profilePic);
        TextView tv = (TextView) profileLayout.findViewById(R.id.profileName);

        Person me = FacesInHttpClient.getMePerson();
        FacesPerson fp = FacesInHttpClient.getMeFacesPerson();

        if (me != null)
        {
            // A first face id of "0" hides the whole profile area and leaves name and photo as
            // they were.
            if (fp != null && fp.faces != null && fp.faces[0].id.equals("0"))
            {
                profileLayout.setVisibility(View.INVISIBLE);
            }
            else
            {
                // With no FacesPerson or faces array the visibility stays unchanged, while name
                // and photo are still updated.
                if (fp != null && fp.faces != null && !fp.faces[0].id.equals("0"))
                {
                    profileLayout.setVisibility(View.VISIBLE);
                }

                tv.setText(me.cn);

                // Loads the photo asynchronously, showing default_profile while loading and on
                // failure, center-cropped to mSize; the cast requires RoundedImageView to
                // implement Picasso's Target.
                Picasso.with(mContext)
                    .load(me.photo)
                    .placeholder(R.drawable.default_profile)
                    .error(R.drawable.default_profile)
                    .resize(mSize, mSize)
                    .centerCrop()
                    .into((Target) iv);
            }
        }
    }

    /**
     * The listener hears of every tapped entry, the profile area included, before the highlight
     * changes; a view without a numeric tag throws here.
     */
    @Override
    public void onClick(View v)
    {
        int tagId = Integer.parseInt(v.getTag().toString());
        listener.onItemSelected(tagId);
        // Tag 4 is reported to the listener but never becomes the bold entry.
        if (tagId != 4)
        {
            setSelected(v.getTag());
        }
    }

    /**
     * Searches the whole root for the tag; if no view carries it the previous highlight stays, and
     * the found view must be a TextView.
     */
    public void setSelected(Object tag)
    {
        TextView v = (TextView) top.findViewWithTag(tag);

        if (v != null)
        {
            if (mSelected != null)
            {
                // Resetting the old entry to light normal weight first leaves only the latest
                // entry bold through this method.
                mSelected.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
            }

            mSelected = v;
            mSelected.setTypeface(null, Typeface.BOLD);
        }
    }

}
