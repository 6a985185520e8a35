/*
 * Holds direct references to the views of one two-sided story card, a front face and a back face,
 * so that binding code can fill them without looking each view up again. initViewHolder is the
 * only code shown that fills the fields. It runs once per inflated card view and returns a new
 * holder, which the caller keeps.
 */
package com.obvelin.facesin.storyline;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvelin.facesin.R;
import com.obvelin.facesin.custom.RoundedImageView;

public class StoryViewHolder {
    public View front;
    public View back;
    public ViewGroup faces;
    public TextView numFriends;
    public View placeLayout;
    public View placeLayoutBack;
    public View lupaFront;
    public View lupaBack;

    public ImageView ivFront;
    public TextView nameFront;

    public RoundedImageView ivAuthorImage;
    public TextView tvAuthorName;
    public TextView tvDistance;
    public ImageView ivDistance;

    public ImageView ivBack;
    public TextView nameBack;

    public TextView timeAgo;
    public View comments;
    public TextView numComments;
    public View likeButton;
    public ImageView ivLike;
    public TextView numLikes;
    public TextView tvCaption;
    public ImageView snIconFront;
    public ImageView ivSocialIcon;
    public View storyImageFrameLayout;

    /**
     * Looks up every field from the card root v. Some ids, such as imageViewPlace and
     * textViewPlaceName, occur on both faces, so lookups that must tell the faces apart search
     * only under front or back. The rest search the whole card.
     */
    public static StoryViewHolder initViewHolder(View v) {
        StoryViewHolder viewHolder = new StoryViewHolder();

        // front and back must be found first, because every scoped lookup below dereferences them.
        // A layout without these ids throws a NullPointerException at the first scoped lookup.
        viewHolder.front = v.findViewById(R.id.front);
        viewHolder.back = v.findViewById(R.id.back);
        viewHolder.faces = (ViewGroup) viewHolder.back.findViewById(R.id.faces);
        viewHolder.numFriends = (TextView) viewHolder.back.findViewById(R.id.textViewNumFriends);

        // The same id gives two different views depending on the parent searched: imageViewPlace
        // under front becomes ivFront, and under back it becomes ivBack.
        viewHolder.ivFront = (ImageView) viewHolder.front.findViewById(R.id.imageViewPlace);
        viewHolder.nameFront = (TextView) viewHolder.front.findViewById(R.id.textViewPlaceName);
        viewHolder.ivBack = (ImageView) viewHolder.back.findViewById(R.id.imageViewPlace);
        viewHolder.nameBack = (TextView) viewHolder.back.findViewById(R.id.textViewPlaceName);

        viewHolder.timeAgo = (TextView) v.findViewById(R.id.storyDistance);
        viewHolder.tvAuthorName = (TextView) viewHolder.front.findViewById(R.id.storyAuthorName);
        viewHolder.ivAuthorImage = (RoundedImageView) viewHolder.front.findViewById(R.id.storyAuthorImage);
        viewHolder.tvDistance = (TextView) viewHolder.front.findViewById(R.id.storyDistance);
        viewHolder.placeLayout = viewHolder.front.findViewById(R.id.placeLayout);
        viewHolder.placeLayoutBack = viewHolder.back.findViewById(R.id.backPlaceLayout);
        viewHolder.ivSocialIcon = (ImageView) viewHolder.back.findViewById(R.id.snIcon);
        viewHolder.lupaFront = viewHolder.front.findViewById(R.id.storyImage);
        viewHolder.lupaBack = viewHolder.back.findViewById(R.id.lupaBack);
        // From here on lookups search all of v, so if an id exists on both faces, findViewById
        // returns the first match in its depth-first walk of the tree.
        viewHolder.ivDistance = (ImageView) v.findViewById(R.id.distanceIcon);
        viewHolder.timeAgo = (TextView) v.findViewById(R.id.storyTimeAgo);
        viewHolder.comments = v.findViewById(R.id.textViewComments);
        viewHolder.numComments = (TextView) v.findViewById(R.id.textViewNumComments);
        viewHolder.likeButton = v.findViewById(R.id.likeLayout);
        viewHolder.ivLike = (ImageView) v.findViewById(R.id.imageViewLike);
        viewHolder.numLikes = (TextView) v.findViewById(R.id.textViewNumLikes);
        viewHolder.tvCaption = (TextView) v.findViewById(R.id.caption);
        viewHolder.snIconFront = (ImageView) v.findViewById(R.id.cardSnIcon);
        viewHolder.storyImageFrameLayout = v.findViewById(R.id.storyImage);

        return viewHolder;
    }
}
