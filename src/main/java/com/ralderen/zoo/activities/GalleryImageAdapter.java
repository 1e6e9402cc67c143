/*
 * Builds the preview tiles for a Gallery from a list of PuzzleResource items. getView inflates or
 * reuses a preview_item view and chooses how to draw the preview: a color image with the high
 * score for unlocked puzzles, a grayscale image for locked puzzles with thumbnails enabled, or a
 * fixed locked drawable otherwise. It then shows a badge when the high score passes 70% of the
 * maximum, writes the level label, and sizes the tile as a fraction of the parent's width. The
 * orientation used for sizing is stored in a static field, so every instance uses whatever the
 * most recently constructed adapter read.
 */
package com.ralderen.zoo.activities;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralderen.zoo.R;
import com.ralderen.zoo.store.GrayscaleTransformation;
import com.ralderen.zoo.store.PuzzleResource;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Data structure of PuzzleResouce for use in a standard list view.
 */
public class GalleryImageAdapter extends ArrayAdapter<PuzzleResource> {
    private static final String TAG = GalleryImageAdapter.class.getSimpleName();

    private LayoutInflater mInflater;
    private Context mContext;
    /**
     * Shared by all instances and overwritten by each constructor call; getView reads it for every
     * tile.
     */
    private static int sOrientation;

    public GalleryImageAdapter(Context c, int imageViewResourceId,
                               List<PuzzleResource> imageList) {
        super(c, imageViewResourceId, imageList);
        mInflater = (LayoutInflater) c
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Read once here, so a later configuration change affects sizing only after a new adapter
        // is constructed.
        sOrientation = c.getResources().getConfiguration().orientation;
        this.mContext = c;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        final PuzzleResource puzzleResource = getItem(position);

        // Recycled rows keep whatever the previous item set on them, so the score, badge and level
        // text below are set for every item.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.preview_item, parent, false);
        }

        final ImageView itemView = (ImageView) convertView.findViewById(R.id.image_preview);

        boolean isUnlocked = puzzleResource.isUnlocked();
        boolean isPreviewThumbnailEnable = puzzleResource.isPreviewThumbnailEnable();
        // get thumbnail if it's enabled
        final String previewPath = "file:///android_asset/" + puzzleResource.getPreviewImageAsset();
        final Picasso picasso = Picasso.with(mContext);
        // Hidden first so that only the unlocked branch shows it again; otherwise a reused view
        // could still show an earlier item's score.
        convertView.findViewById(R.id.score_layout).setVisibility(View.GONE);
        if (isUnlocked) {
            // Picasso shows the loading drawable until the image arrives and no_image if loading
            // fails.
            picasso
                    .load(previewPath)
                    .placeholder(R.drawable.puzzle_loading)
                    .error(R.drawable.no_image)
                    .into(itemView);
            // show layout
            View scoreLayout = convertView.findViewById(R.id.score_layout);
            final TextView textView = (TextView) scoreLayout.findViewById(R.id.score_text);
            // show score numbers
            final int highScore = puzzleResource.getHighScore();

            textView.setText(String.valueOf(highScore));
            scoreLayout.setVisibility(View.VISIBLE);
        } else if (isPreviewThumbnailEnable) {
            // Same load as the unlocked case, but the transformation turns locked previews gray,
            // and no score is shown.
            picasso
                    .load(previewPath)
                    .placeholder(R.drawable.puzzle_loading)
                    .error(R.drawable.no_image)
                    .transform(new GrayscaleTransformation(picasso))
                    .into(itemView);
        } else {
            // Puzzles that are locked and have thumbnails disabled get a fixed resource with no
            // asset load.
            itemView.setImageResource(puzzleResource.getLockedPreviewResourceId());
        }

        // check if score is good. If this is almost perfect (over 70%) show the badge
        if( puzzleResource.getHighScore()
                / ((double)(puzzleResource.getColumns() * puzzleResource.getRows() - 1)
                * PuzzleResource.POINTS_TILE_COMPLETE) > 0.7) {

            // The maximum score is (columns * rows - 1) * POINTS_TILE_COMPLETE, and the double
            // cast keeps the ratio from being truncated by integer division. On a 4x4 puzzle the
            // maximum is 15 tile completions, so the badge needs more than 10.5 of them. With a
            // 1x1 puzzle the divisor is 0.0, so any positive score gives Infinity and shows the
            // badge, while a score of 0 gives NaN and hides it.
            ImageView badge = (ImageView) convertView.findViewById(R.id.badge);
            badge.setImageResource(puzzleResource.getBadgeResouceId());
            badge.setVisibility(View.VISIBLE);
        } else {
            // Explicitly hidden so a reused view does not keep a badge from another item.
            convertView.findViewById(R.id.badge).setVisibility(View.GONE);
        }

        // the level text
        TextView levelText = (TextView) convertView.findViewById(R.id.level);
        int level = puzzleResource.getPuzzleLevel();
        // The text is built as the localized "level" string, a space, and the number.
        levelText.setText(mContext.getString(R.string.level) + " " + level);
        // Both branches set a background, so a reused view never keeps the other state's shading.
        if (!puzzleResource.isUnlocked()) {
            // remove background for level text
            levelText.setBackgroundColor(Color.TRANSPARENT);
        } else {
            levelText.setBackgroundResource(R.color.text_shade);
        }

        // Puts the resource on the view itself, so code that only has the view can get back the
        // puzzle it shows.
        convertView.setTag(puzzleResource);

        // size the item depending on the orientation
        int width;
        int height;
        // Portrait gives a square tile at 70% of the parent width and landscape a square at 40%;
        // any other value gives 70% wide by 40% tall. For example, a 1000 px parent in portrait
        // gives a 700x700 tile.
        switch (sOrientation) {
            case Configuration.ORIENTATION_PORTRAIT: {
                width = (int) (0.7 * parent.getWidth());
                height = (int) (0.7 * parent.getWidth());
                break;
            }
            case Configuration.ORIENTATION_LANDSCAPE: {
                width = (int) (0.4 * parent.getWidth());
                height = (int) (0.4 * parent.getWidth());
                break;
            }
            default: {
                width = (int) (0.7 * parent.getWidth());
                height = (int) (0.4 * parent.getWidth());
            }
        }
        // Gallery.LayoutParams replaces whatever params came from inflation, so the computed size
        // is the one applied.
        Gallery.LayoutParams itemLp = new Gallery.LayoutParams(width, height);

        convertView.setLayoutParams(itemLp);
        return convertView;
    }

}
