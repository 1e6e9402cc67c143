package com.ralderen.zoo.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralderen.zoo.R;
import com.ralderen.zoo.unit.Position;

/**
 * One board cell, root of R.layout.tile. The cell stays in its board slot; on a drop the pieces
 * (home position, picture, number, empty flag) of the two cells are swapped.
 */
public class TileLayout extends FrameLayout implements DragSource, DropTarget {

    /** True for the cell showing the empty piece. */
    public boolean mEmpty;
    /**
     * The home position of the piece shown here, not this cell's slot, which BoardLayer computes
     * from the child index.
     */
    private Position mPosition;
    private Bitmap mBitmap;
    private ImageView mImage;
    private ImageView mCoin;
    private TextView mNumber;
    private TextView mPoints;

    /**
     * Kept as one instance, so removeCallbacks can cancel a pending hide.
     */
    private final Runnable mHideNumber = new Runnable() {
        @Override
        public void run() {
            hideSequenceNumber();
        }
    };

    public TileLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The child views exist only after inflation; before that, these fields stay null.
        mImage = (ImageView) findViewById(R.id.tile_image);
        mCoin = (ImageView) findViewById(R.id.coin_image);
        mNumber = (TextView) findViewById(R.id.tile_number);
        mPoints = (TextView) findViewById(R.id.points);
    }

    /** Home position of the piece this cell shows. */
    public Position getPosition() {
        return mPosition;
    }

    public void setPosition(Position position) {
        mPosition = position;
    }

    public void setEmpty(boolean empty) {
        mEmpty = empty;
    }

    public void setImageBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        mImage.setImageBitmap(bitmap);
    }

    /**
     * @return a copy of the piece picture the caller may recycle, or null when there is none
     */
    public Bitmap getTileBitmap() {
        // false makes the copy immutable; being a copy, it may be recycled without touching this
        // cell.
        return mBitmap == null ? null : mBitmap.copy(mBitmap.getConfig(), false);
    }

    public TextView getPointsView() {
        return mPoints;
    }

    /** Shows the piece number for ms milliseconds; the empty piece shows none. */
    public void showSequenceNumber(long ms) {
        // Cancels an earlier hide, so every call shows the number for the full ms.
        removeCallbacks(mHideNumber);
        if (!mEmpty) {
            mNumber.setVisibility(VISIBLE);
        }
        // Posted for the empty piece too; it hides whatever number is showing.
        postDelayed(mHideNumber, ms);
    }

    public void hideSequenceNumber() {
        removeCallbacks(mHideNumber);
        mNumber.setVisibility(INVISIBLE);
    }

    /** Sets the visibility of the piece picture. */
    public void setVisible(int visibility) {
        mImage.setVisibility(visibility);
    }

    @Override
    public boolean allowDrag() {
        return !mEmpty;
    }

    @Override
    public boolean acceptDrop() {
        return mEmpty;
    }

    @Override
    public void onDragOver() {
        setAlpha(0.7f);
    }

    @Override
    public void onDragExit() {
        setAlpha(1f);
    }

    /** Takes over the source's piece, giving it this cell's (empty) piece in exchange. */
    @Override
    public void onDrop(DragSource source) {
        TileLayout tile = (TileLayout) source;
        // Each pair is swapped through a temporary. Afterwards this cell holds the dragged piece
        // and the source holds the empty one.
        Position position = mPosition;
        mPosition = tile.mPosition;
        tile.mPosition = position;
        Bitmap bitmap = mBitmap;
        // Both sides go through setImageBitmap, so each ImageView shows its new picture.
        setImageBitmap(tile.mBitmap);
        tile.setImageBitmap(bitmap);
        CharSequence text = mNumber.getText();
        mNumber.setText(tile.mNumber.getText());
        tile.mNumber.setText(text);
        int numberVisibility = mNumber.getVisibility();
        mNumber.setVisibility(tile.mNumber.getVisibility());
        tile.mNumber.setVisibility(numberVisibility);
        // The empty flag moves with the piece, so allowDrag and acceptDrop follow the swap.
        boolean empty = mEmpty;
        mEmpty = tile.mEmpty;
        tile.mEmpty = empty;
        // The empty piece's picture was hidden, so this cell's picture is made visible again.
        setVisibility(VISIBLE);
        setVisible(VISIBLE);
        // A coin under a piece can't be picked up.
        mCoin.setClickable(false);
    }

    /** This cell now holds the empty piece: its picture is hidden and its coin can be picked up. */
    @Override
    public void onDropCompleted() {
        // Sets the flag again even though onDrop already swapped it; hides the picture the swap
        // handed over.
        mEmpty = true;
        setVisible(INVISIBLE);
        mCoin.setClickable(true);
    }
}
