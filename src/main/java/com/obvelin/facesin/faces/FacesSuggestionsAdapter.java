package com.obvelin.facesin.faces;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.support.v4.widget.CursorAdapter;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.obvelin.facesin.R;
import com.obvelin.facesin.domain.Person;
import com.obvelin.facesin.storyline.PersonStoriesActivity;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * Клас адаптер для пошуку.
 * 
 *
 */
@SuppressLint("DefaultLocale")
public class FacesSuggestionsAdapter extends CursorAdapter
{
	public static final String ID = "ID", SN = "SN", CN = "CN", PHOTO = "PHOTO";

	/**
	 * Назви стовбчиків з даними пошуку.
	 */
	public static final String[] COLUMNS = { "_id", ID, SN, CN, PHOTO };

	protected List<Person> mFacesList;

	private Person[] mFaces;
	private TextAppearanceSpan highlightTextSpan;
	protected String mQuery;
	private Activity mActivity;

	/**
	 * Конструктор.
	 * @param context контекст.
	 * @param activity активность.
	 * @param faces масив персон для відображення.
	 */
	public FacesSuggestionsAdapter(Context context, Activity activity, Person[] faces)
	{
		// The adapter starts with an empty cursor, and rows arrive only through the filter.
		super(context, new MatrixCursor(COLUMNS), 0);
		
		highlightTextSpan = new TextAppearanceSpan(activity, R.style.searchTextHiglight);
		mFaces = faces;
		mActivity = activity;
      	
      	setFilterQueryProvider(filterQueryProvider);
	}

	/**
	 * Метод для генерації курсору для відображення за результатами пошуку.
	 * @param friendsList список персон для відображення.
	 * @return курсор для відображення.
	 */
	private Cursor addFaces(List<Person> friendsList)
	{
		MatrixCursor c = new MatrixCursor(COLUMNS);

		if(friendsList != null)
		for(Person d: friendsList)
		{
			// CursorAdapter requires an _id column, which is filled with the hash of the person
			// id. Clicks find people by the ID column instead.
			c.addRow(new String[] { d.id.hashCode() +"", d.id, d.sn, d.cn, d.photo });
		} 

		return c;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent)
	{
		return LayoutInflater.from(context).inflate(R.layout.simple_list_item_faces_2, parent, false);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor)
	{
		TextView tvCn = (TextView)view.findViewById(android.R.id.text1);
		TextView tvSub = (TextView)view.findViewById(android.R.id.text2);
		ImageView ivIcon = (ImageView)view.findViewById(R.id.icon);

		// Заповнюємо всі рядки даними з курсора
		String photo = cursor.getString(cursor.getColumnIndex(PHOTO));
		String cn = cursor.getString(cursor.getColumnIndex(CN));
		String sn = cursor.getString(cursor.getColumnIndex(SN));

		// Знайдемо входження запиту в імені.
		String searchCn = StringUtils.stripAccents(cn.toLowerCase());
		int queryIndex = searchCn.indexOf(mQuery);

		SpannableString highlightedName = new SpannableString(cn);
        
		// The match is found in the lowercased, accent-stripped name but spanned on the name, so
		// it is highlighted only where the two have equal length.
		if(queryIndex != -1 && searchCn.length() == cn.length())
			highlightedName.setSpan(highlightTextSpan, queryIndex, queryIndex + mQuery.length(), 0);
		
        tvCn.setText(highlightedName);
        
		tvSub.setText(sn);
		tvSub.setVisibility(View.GONE);

		Picasso.with(mActivity).load(photo).resizeDimen(R.dimen.dp32, R.dimen.dp32).centerCrop().into(ivIcon);
	}
	
	FilterQueryProvider filterQueryProvider = new FilterQueryProvider()
	{
		public Cursor runQuery(CharSequence constraint)
		{
			List<Person> list = new LinkedList<Person>();
			
			Cursor r = null;
			
	        // A null constraint or no people gives an empty cursor, and mQuery keeps its previous
	        // value.
	        if(mFaces != null && constraint != null)
	        {
	            // bindView reads mQuery on the UI thread, so the query is handed over there, ahead
	            // of the cursor that the filter delivers after this pass.
	            final String query = StringUtils.stripAccents(constraint.toString()).toLowerCase(Locale.getDefault());
	            mActivity.runOnUiThread(new Runnable() {
	                public void run() {
	                    mQuery = query;
	                }
	            });
	        	
	        	// Пошук співпадінь для кожної персони
	        	for(Person d: mFaces)
	        	{
	        		if(d == null || d.cn == null)
	        			continue;
	        		
	        		String cn = d.cn.toLowerCase(Locale.getDefault());
	        		cn = StringUtils.stripAccents(cn);

	        		// Matching works both ways: "ann" finds "anna", and the query "anna lee" also
	        		// finds a person named "anna".
	        		if(cn.contains(query) || query.contains(cn))
	        			list.add(d);
	        	}

        	    r = addFaces(list);
	        }
	        else
	        {
        	    r = addFaces(list);
	        }
	        
	        return r;
		}
	};

	/**
	 * Метод для обробки подій натиснення на елементи списку.
	 * @param position позиція елемента списку.
	 */
	public void onClick(int position)
	{
		// The person is looked up by id in mFaces, and if none matches, nothing opens. Unlike the
		// grid, this starts the activity without expecting a result.
		Cursor c = (Cursor)getItem(position);

		String id = c.getString(c.getColumnIndex(ID));

		// Знайдемо натиснуту персона в масиві
		for(Person p: mFaces)
		{
			if(p != null && p.id.equals(id))
			{
				Intent i = new Intent(mActivity, PersonStoriesActivity.class);
				i.putExtra("EXTRA_PERSON", p);
				mActivity.startActivity(i);
				
				break;
			}
		}
	}

	/**
	 * Встановити список персон для відображення.
	 * @param faces список персон для відображення.
	 */
	public void setFaces(Person[] faces)
	{
		mFaces = faces;
	}
}
