/*
 * Fills a list of square cells, one per Person; a cell whose entry has a non-negative story event
 * time shows the photo and opens PersonStoriesActivity on tap. Any other entry shows a down arrow
 * or a blank. The constructor finds the last real person's index once; empty cells before it get
 * the arrow, which scrolls the ListView to the next real person, and cells after it stay blank.
 * Recycled cells go through a view holder, so getView resets every attribute it changes. A person
 * passed in as new is animated only during the first 600 ms.
 */
package com.obvelin.facesin.faces;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.squareup.picasso.Picasso;
import com.obvelin.facesin.R;
import com.obvelin.facesin.domain.Person;
import com.obvelin.facesin.storyline.PersonStoriesActivity;

import java.util.List;

/**
 * Клас адаптер для сітки персон.
 * 
 *
 */
public class FacesAdapter extends BaseAdapter
{
	private Activity mContext;
	private Drawable mBackground, mBackgroundTrans;

	/**
	 * Side length in pixels, used for both width and height of each cell and for resizing photos.
	 */
	private int mColSize;
	private List<Person> mFriends;
   	private Bitmap mInvisible;
   	/**
   	 * Index of the last entry that counts as a real person; stays 0 when there is none.
   	 */
   	private int mLast;
    /**
     * Construction time; the new-person animation can only start within 600 ms of it.
     */
    private long mDontAnimateStamp;
    private Person mNewPerson;
    private ListView mListView;
    /**
     * Bottom padding of the first bound cell's frame, read once and then applied to all four sides
     * of every cell; 0 means not yet read.
     */
    private int padding;

    /**
     * Конструктор.
     * @param colSize розмір осередку.
     * @param context контекст.
     * @param friendsTimes список персон для відображення.
     * @param listView об'єкт для відображення списку.
     * @param newPerson нова персона.
     */
	public FacesAdapter(int colSize, Activity context, List<Person> friendsTimes, ListView listView, Person newPerson)
	{
		mColSize = colSize;
		mDontAnimateStamp = System.currentTimeMillis();

		mNewPerson = newPerson;
		
	   	mInvisible = BitmapFactory.decodeResource(context.getResources(), R.drawable.trans);
	   	Bitmap.createScaledBitmap(mInvisible, mColSize, mColSize, false);

    	mBackground = context.getResources().getDrawable(R.drawable.card_background_with_hole);
    	mBackgroundTrans = context.getResources().getDrawable(R.drawable.card_background_trans);

    	mListView = listView;
    	mFriends = friendsTimes;
		mContext = context;

		// Example: for [A (when 5), null, B (when 2), null] the loop leaves mLast at 2.
		int i = 0;
		for(Person f: mFriends)
		{
			if(f != null && f.storyevent.when >= 0)
			{
				mLast = i;
			}
			
			i += 1;
		}
	}

	/**
	 * Встановити список персон.
	 * @param friends список.
	 */
	public void setFriends(List<Person> friends)
	{
		mFriends = friends;
	}

	public int getCount()
	{
		return mFriends != null ? mFriends.size() : 0;
	}

	public Object getItem(int pos)
	{
		return mFriends != null ? mFriends.get(pos) : null;
	}

	public long getItemId(int pos)
	{
		return pos;
	}

	/**
	 * Обробник події натиснення на стрілку в списку.
	 */
	private View.OnClickListener onArrowListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Smooth scrolling runs only on Honeycomb or later; on older versions the arrow does
			// nothing.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				int pos = (Integer)v.getTag();

				// Searches forward from the arrow's position for the next real person; in [A,
				// null, B] an arrow at 1 scrolls to 2, and if none is found nothing scrolls.
				for(int i = pos + 1; i < getCount(); i++)
				{
					Person p = (Person)getItem(i);
					
					if(p != null && p.storyevent.when >= 0)
					{
						mListView.smoothScrollToPosition(i);
						break;
					}
				}
			}
		}
	};

	/**
	 * Обробник події натиснення на персону в списку.
	 */
	private View.OnClickListener onFriendClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
         	Person p = (Person)v.getTag();

         	Intent i = new Intent(mContext, PersonStoriesActivity.class);
         	i.putExtra("EXTRA_PERSON", p);
         	// Request code 87 marks this launch when its result returns to the activity.
         	mContext.startActivityForResult(i, 87);
		}
	};

	/**
	 * Метод для отримання візуальних елементів осередка.
	 */
	@Override
	public View getView(int pos, View convertedView, ViewGroup container)
	{
		Person f = (Person)getItem(pos);

		View v = convertedView;
		
		// Only a newly inflated cell is sized to a mColSize square and given a holder; recycled
		// cells keep both.
		if(v == null)
		{
			v = LayoutInflater.from(mContext).inflate(R.layout.friend_nearby_face, container, false);

			ViewGroup.LayoutParams params = v.getLayoutParams();
			params.height = mColSize;
			params.width = mColSize;
			v.setLayoutParams(params);

			FacesViewHolder viewHolder = new FacesViewHolder();
			viewHolder.bgFrame = v.findViewById(R.id.bgFrame);
			viewHolder.overlay = (ImageView)v.findViewById(R.id.imageOverlay);
			viewHolder.iv = (ImageView)v.findViewById(R.id.image);
			viewHolder.followImg = (ImageView)v.findViewById(R.id.followImg);
			
			v.setTag(viewHolder);
		}

    	FacesViewHolder vH = (FacesViewHolder)v.getTag();

    	if(padding == 0)
    		padding = vH.bgFrame.getPaddingBottom();

		// Reset because a recycled cell may still carry the 0.5 alpha set for empty cells.
		vH.iv.setAlpha(1f);
		vH.followImg.setVisibility(f != null && f.follow ? View.VISIBLE : View.GONE);

		// A cell shows a person only when the entry is non-null with an event time of zero or
		// more; anything else is treated as empty.
		if(f != null && f.storyevent.when >= 0)
		{
       		// Отримали персону для відображення осередка
    		vH.iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
    		// A recycled empty cell's transparent frame is put back to the card.
    		vH.bgFrame.setBackgroundDrawable(mBackground);

    		Picasso.with(mContext).load(f.photo).placeholder(R.drawable.default_profile).error(R.drawable.default_profile).resize(mColSize, mColSize).into(vH.iv);

    		vH.overlay.setTag(f);
    		vH.overlay.setOnClickListener(onFriendClickListener);
		}
		else
		{
    	    vH.bgFrame.setBackgroundDrawable(mBackgroundTrans);

    	    // With mLast at 2, an empty cell at position 1 gets the arrow and one at position 3
    	    // stays blank.
    	    if(pos < mLast)
    	    {
    	       	// Відобразимо стрілку
    	    	vH.iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    	    	Picasso.with(mContext).load(R.drawable.ic_ac_navigation_down_small).into(vH.iv);

	    		vH.overlay.setTag(pos);
        		vH.overlay.setOnClickListener(onArrowListener);
    	    }
    	    else
    	    {
    	    	// Пустий
       	    	// A photo still loading for the recycled cell must not land on the blank.
       	    	Picasso.with(mContext).cancelRequest(vH.iv);
       	    	vH.iv.setImageBitmap(mInvisible);
       	    	vH.overlay.setTag(null);
       	    	vH.overlay.setOnClickListener(null);
    	    }

	    	vH.iv.setAlpha(0.5f);
		}
		
    	vH.bgFrame.setPadding(padding, padding, padding, padding);

		// Within 600 ms of construction, the cell whose entry is the same object as mNewPerson
		// scales and fades in over 600 ms. The first getView after that window clears mNewPerson,
		// so the time check stops running.
		if(mNewPerson != null && System.currentTimeMillis() - mDontAnimateStamp < 600L)
        {
        	if(f == mNewPerson)
            {
        		AnimatorSet set = new AnimatorSet();
        		set.playTogether
        		(
        			ObjectAnimator.ofFloat(v, "scaleX", 0f, 1f), 
        			ObjectAnimator.ofFloat(v, "scaleY", 0f, 1f),
        			ObjectAnimator.ofFloat(v, "alpha", 0f, 1f)
        		);
        		
        		set.setDuration(600L);
        		set.start();
            }
        }
        else
        	mNewPerson = null;

		return v;
	}

	/**
	 * Views found once per inflated cell and kept as its tag, so recycled cells skip findViewById.
	 */
	class FacesViewHolder
	{
		ImageView iv;
		ImageView overlay;
		View bgFrame;
		ImageView followImg;
	}
}
