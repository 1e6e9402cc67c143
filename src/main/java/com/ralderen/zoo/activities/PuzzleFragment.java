/*
 * Runs one sliding-tile puzzle: it builds one tile per grid cell, then either shuffles them into a
 * solvable order or restores a saved order and timer sweeps, and adds them to the board. Once the
 * root view has a measured size, LoadMeasuredBoard slices the puzzle bitmap into cell images and
 * gives each tile the slice for its home Position. That load is posted on mHandler, kept in
 * mLoadBoard until it runs, dropped by onStop and posted again by onStart. A restored solved board
 * shows only the full image.
 */
package com.ralderen.zoo.activities;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.ralderen.zoo.R;
import com.ralderen.zoo.animation.RegisteredAnimatorListener;
import com.ralderen.zoo.controller.DragControl;
import com.ralderen.zoo.controller.StartPuzzleAnimator;
import com.ralderen.zoo.controller.TileTouchListener;
import com.ralderen.zoo.store.PuzzleResource;
import com.ralderen.zoo.store.PuzzleResourceException;
import com.ralderen.zoo.store.PuzzleStore;
import com.ralderen.zoo.unit.Duration;
import com.ralderen.zoo.unit.Position;
import com.ralderen.zoo.view.BoardLayer;
import com.ralderen.zoo.view.TileLayout;
import com.ralderen.zoo.view.TimerView;
import com.ralderen.zoo.view.VisibeAnimator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PuzzleFragment extends Fragment {
    private static final String TAG = PuzzleFragment.class.getSimpleName();
    /**
     * Both saved arrays are indexed by board child order, so the order tiles sit in on the board,
     * not their home order.
     */
    private static final String BOARD_ORDER_STATE = "board-order-of-tiles-state";
    private static final String TIMER_SWEEP_STATES = "timer-tiles-state";
    private static final boolean SHUFLE_TILES = true;

    private BoardLayer mBoard;
    private PuzzleResource mPuzzleResource;
    private PuzzleStore mPuzzleStore;
    private DragControl mDragControl;
    private ImageView mSolvedImageView;
    private TileTouchListener mTouchListener;
    private ProgressBar mProgress;
    /**
     * Set only for the animated start; onStop unregisters it.
     */
    RegisteredAnimatorListener startAnimatorListener;
    private Handler mHandler = new Handler();
    /**
     * Pending board load; run() clears it once the view is measured, so a non-null value means the
     * load has not done its work yet.
     */
    private Runnable mLoadBoard;

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);

        // The DragControl survives a re-attach, but a new touch listener is made on each attach.
        if (mDragControl == null) {
            mDragControl = new DragControl(activity);
        }
        mTouchListener = new TileTouchListener();
        // The arguments must hold a PuzzleResource under its class's simple name.
        mPuzzleResource = (PuzzleResource) getArguments().getSerializable(PuzzleResource.class.getSimpleName());
        mPuzzleStore = PuzzleStore.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.board, container, false);

        if (rootView != null) {

            mProgress = (ProgressBar) rootView.findViewById(R.id.progressBar);
            mSolvedImageView = (ImageView) rootView.findViewById(R.id.complete_image);
            mBoard = (BoardLayer) rootView.findViewById(R.id.board_layer);
            // Column and row counts must be set here, before onActivityCreated, because tile
            // creation and every row*columns+column offset read them from the board.
            mBoard.setColumnCount(mPuzzleResource.getColumns());
            mBoard.setRowCount(mPuzzleResource.getRows());

            // Loaded at display size; LoadMeasuredBoard later reads this same bitmap back from the
            // image view as the source for the tile slices.
            Bitmap bitmap = getDefaultPuzzleBitmap();
            mSolvedImageView.setImageBitmap(bitmap);
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Tiles come back in row-major home order, so a tile's list index equals
        // row*columns+column of its home Position.
        List<TileLayout> tiles = initTilesInOrder();

        if (savedInstanceState != null) {
            Parcelable[] boardOrderSavedState = savedInstanceState.getParcelableArray(BOARD_ORDER_STATE);
            for (Parcelable savedState : boardOrderSavedState) {
                Position position = (Position) savedState;
                // Finds the tile by its home offset, e.g. with 3 columns Position(1,2) gives 1*3+2
                // = 5, so children are added in the saved order.
                int offset = position.getRow() * mBoard.getColumnCount() + position.getColumn();
                mBoard.addView(tiles.get(offset));
            }

            // Solved puzzle
            if (mBoard.isChildsOrdered()) {
                mSolvedImageView.setVisibility(View.VISIBLE);
                mBoard.setVisibility(View.INVISIBLE);
                // Returning here skips both the board load and the DragControl binding below.
                return;

            // Unresolved puzzle where some time is gone
            } else {
                // Indexes match because onSaveInstanceState wrote sweeps in the same child order
                // as positions; only timers with a positive sweep are shown.
                float[] sweepsPositionState = savedInstanceState.getFloatArray(TIMER_SWEEP_STATES);
                for (int i = 0; i < mBoard.getChildCount(); i++) {
                    TimerView timer = (TimerView) mBoard.getChildAt(i).findViewById(R.id.tile_timer);
                    if (sweepsPositionState[i] > 0) {
                        timer.setSweep(sweepsPositionState[i]);
                        timer.setVisibility(View.VISIBLE);
                    }
                }
                mHandler.postDelayed(mLoadBoard = new LoadMeasuredBoard(false), 500);
            }

        // New puzzle
        } else {
            if (SHUFLE_TILES) {
                Collections.shuffle(tiles);
                try {
                    // Reshuffles until isSolvable accepts the order; if it throws
                    // IndexOutOfBoundsException the last shuffle is kept as is.
                    while (!isSolvable(tiles)) {
                        Collections.shuffle(tiles);
                    }
                } catch (IndexOutOfBoundsException e) {
                    Log.w(TAG, "Can determine if it is solvable", e);
                    Crashlytics.logException(e);
                }
            }

            for (TileLayout tile : tiles) {
                mBoard.addView(tile);
            }
            // A new puzzle gets the animated start; the 500 ms delay gives layout time to measure.
            mHandler.postDelayed(mLoadBoard = new LoadMeasuredBoard(true), 500);
        }

        // Should be after tiles has been added
        mDragControl.bind(mBoard);
    }

    /**
     * In finite grid always half of possible configuration leads to solution.
     *
     * @return true if puzzle configuration is soluble
     */
    private boolean isSolvable(List<TileLayout> tiles) {
        // Counting inversions
        int inversions = 0;
        // Stops one short of the end because the last tile has no later tile to pair with.
        for (int i = 0; i < tiles.size() - 1; i++) {
            TileLayout tile = tiles.get(i);

            if (tile.mEmpty) continue;

            Position position = tile.getPosition();
            // An inversion is a pair of non-empty tiles where the earlier tile's home index is
            // larger, e.g. homes [2,0,1] give the pairs (2,0) and (2,1), so 2 inversions.
            int tilePos = position.getRow() * mBoard.getColumnCount() + position.getColumn();

            for (int j = i + 1; j < tiles.size(); j++) {
                TileLayout nextTile = tiles.get(j);

                if (nextTile.mEmpty) continue;

                Position position2 = nextTile.getPosition();
                int nextTilePos = position2.getRow() * mBoard.getColumnCount() + position2.getColumn();

                if (tilePos > nextTilePos) {
                    inversions++;
                }
            }
        }

        // Grid is even
        if (mBoard.getColumnCount() % 2 == 0) {

            // Find empty row
            int rowWithEmptyTile = 0;
            // The empty tile's row in the shuffled list is its index divided by the column count,
            // e.g. index 9 with 4 columns gives row 2.
            for (int i = 0; i < tiles.size(); i++) {
                if (tiles.get(i).mEmpty) {
                    rowWithEmptyTile = i / mBoard.getColumnCount();
                    break;
                }
            }

            // Counted from the top, so row 2 of 4 gives 4 - 2 = 2, which is even and then needs an
            // odd inversion count.
            int rowsToBottom = mBoard.getRowCount() - rowWithEmptyTile;

            // When empty row is even
            if (rowsToBottom % 2 == 0) {
                return inversions % 2 != 0;

            // When empty row is odd
            } else {
                return inversions % 2 == 0;
            }

        // Grid is odd
        } else {
            // Decision made by inversions only
            return inversions % 2 == 0;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores each child's home Position in current board order, the order onActivityCreated
        // adds tiles back in.
        Position[] boardOrderState = new Position[mBoard.getChildCount()];
        for (int i = 0; i < mBoard.getChildCount(); i++) {
            boardOrderState[i] = ((TileLayout) mBoard.getChildAt(i)).getPosition();
        }
        outState.putParcelableArray(BOARD_ORDER_STATE, boardOrderState);

        float[] sweepState = new float[mBoard.getChildCount()];
        for (int i = 0; i < mBoard.getChildCount(); i++) {
            sweepState[i] = ((TimerView) mBoard.getChildAt(i).findViewById(R.id.tile_timer)).getSweep();
        }
        outState.putFloatArray(TIMER_SWEEP_STATES, sweepState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The DragControl observes tile touches only between onStart and onStop.
        mTouchListener.addObserver(mDragControl);
        // A board load that onStop dropped is posted again.
        if (mLoadBoard != null) {
            // Removing first keeps the same load from being queued twice.
            mHandler.removeCallbacks(mLoadBoard);
            mHandler.postDelayed(mLoadBoard, 500);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        mTouchListener.deleteObservers();
        // Drops pending measure and animation posts so they cannot run against a stopped fragment;
        // onStart posts a dropped board load again.
        mHandler.removeCallbacksAndMessages(null);
        if (startAnimatorListener != null) {
            startAnimatorListener.unregister();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Frees the solved-image bitmap; LoadMeasuredBoard checks isRecycled and reloads it if it
        // runs after this.
        if (mSolvedImageView != null && mSolvedImageView.getDrawable() instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) mSolvedImageView.getDrawable()).getBitmap();
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
    }

    /**
     * Throws the checked exception when called before onAttach has created the DragControl.
     */
    public DragControl getDragControl() throws java.lang.InstantiationException {
        if (mDragControl == null) {
            throw new java.lang.InstantiationException("DragControl not initiated yet");
        }
        return mDragControl;
    }

    /**
     * Fades the board out and removes its tiles when that ends, while the full image fades in;
     * both are posted, so they run in post order.
     */
    public void revealPuzzle() {
        VisibeAnimator boardHideAnimator = new VisibeAnimator(mBoard, View.GONE, Duration.LONG);
        boardHideAnimator.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                mBoard.removeAllViews();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
        mHandler.post(boardHideAnimator);
        mHandler.post(new VisibeAnimator(mSolvedImageView, View.VISIBLE, Duration.LONG));
    }

    /**
     * On a PuzzleResourceException it shows a toast, finishes the activity and returns null.
     */
    private Bitmap getDefaultPuzzleBitmap() {
        Bitmap bitmap = null;

        try {
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            bitmap = mPuzzleStore.getPuzzleBitmap(mPuzzleResource,
                    display.getWidth(), display.getHeight());
        } catch (PuzzleResourceException e) {
            Log.e(TAG, "Could not load puzzle. Closing!");
            Toast.makeText(getActivity(), "Oops could not find puzzle image", Toast.LENGTH_SHORT).show();
            getActivity().finish();
        }

        return bitmap;
    }

    private List<TileLayout> initTilesInOrder() {
        List<TileLayout> tiles = new ArrayList<>();

        for (int r = 0; r < mBoard.getRowCount(); r++) {
            for (int c = 0; c < mBoard.getColumnCount(); c++) {
                Position position = new Position(r, c);
                TileLayout tile = (TileLayout) View.inflate(getActivity(), R.layout.tile, null);
                tile.setPosition(position);

                TextView textView = (TextView) tile.findViewById(R.id.tile_number);
                // Labels run from 1 in row-major order, e.g. on a 3x3 grid (1,2) shows 6.
                textView.setText(String.valueOf(position.getRow() * mBoard.getColumnCount() +
                        position.getColumn() + 1));

                // Check if it is last row and the last cell
                if (position.getRow() + 1 == mBoard.getRowCount() &&
                        position.getColumn() + 1 == mBoard.getColumnCount()) {
                    tile.setEmpty(true);
                    tile.setVisibility(View.INVISIBLE);
                } else  {
                    tile.setEmpty(false);
                }
                tiles.add(tile);
            }
        }

        return tiles;
    }

    /**
     * Integer division drops leftover pixels, e.g. a 1000 px width over 3 columns gives 333 px
     * slices and the last pixel column is unused. Slices are row-major, so index matches a tile's
     * home offset.
     */
    private Bitmap[] createTiles(Bitmap bitmap, int cols, int rows) {
        Bitmap[] images = new Bitmap[cols * rows];
        int width = bitmap.getWidth() / cols;
        int height = bitmap.getHeight() / rows;
        int index = 0;

        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < cols; x++) {
                images[index++] = Bitmap.createBitmap(bitmap, x * width, y * height, width, height);
            }
        }

        return images;
    }

    /**
     * Measures tile layout and show timing animation
     */
    private class LoadMeasuredBoard implements Runnable {
        /**
         * True for the animated start of a new puzzle, false for a restored board.
         */
        private boolean isAnimated;

        /**
         * The progress bar appears when the load is created, before it is posted, not when it
         * runs.
         */
        LoadMeasuredBoard(boolean isAnimatedStart) {
            showProgress();
            isAnimated = isAnimatedStart;
        }

        private void showProgress() {
            mProgress.setVisibility(View.VISIBLE);
            mProgress.animate();
        }

        private void hideProgress() {
            mProgress.clearAnimation();
            mProgress.setVisibility(View.INVISIBLE);
        }

        @Override
        public void run() {

            // Retries every 500 ms until the root view has both dimensions; mLoadBoard stays set
            // meanwhile so onStart can repost it.
            if (getView().getMeasuredHeight() == 0 || getView().getMeasuredWidth() == 0) {
                mHandler.postDelayed(this, 500);
                return;
            }
            mLoadBoard = null;

            // Each cell is the root view size divided by the grid size.
            int tileWidth = getView().getWidth() / mBoard.getColumnCount();
            int tileHeight = getView().getHeight() / mBoard.getRowCount();
            Bitmap preloadedBitmap = ((BitmapDrawable) mSolvedImageView.getDrawable()).getBitmap();

            if (preloadedBitmap == null || preloadedBitmap.isRecycled()) {
                preloadedBitmap = getDefaultPuzzleBitmap();
            }

            // Scaled to the root view's size so the sliced cells line up with the tile size
            // computed above.
            Bitmap resizedBitmap = Bitmap.createScaledBitmap(preloadedBitmap,
                    getView().getWidth(), getView().getHeight(), true);

            if (!resizedBitmap.equals(preloadedBitmap)) {
                preloadedBitmap = resizedBitmap;
            }

            Bitmap[] tilesImages = createTiles(preloadedBitmap, mBoard.getColumnCount(),
                    mBoard.getRowCount());

            // Each child gets the slice for its home position, wherever it now sits, and the
            // shared touch listener.
            for (int i = 0; i < mBoard.getChildCount(); i++) {
                TileLayout tile = (TileLayout) mBoard.getChildAt(i);
                tile.setOnTouchListener(mTouchListener);
                Position position = tile.getPosition();
                int offset = position.getRow() * mBoard.getColumnCount() + position.getColumn();
                tile.setImageBitmap(tilesImages[offset]);

                // Timer and image are pinned to exactly one cell by equal minimum and maximum
                // sizes.
                TimerView timer = (TimerView) tile.findViewById(R.id.tile_timer);
                timer.setMaxWidth(tileWidth);
                timer.setMaxHeight(tileHeight);
                timer.setMinimumWidth(tileWidth);
                timer.setMinimumHeight(tileHeight);

                ImageView imageView = (ImageView) tile.findViewById(R.id.tile_image);
                imageView.setMaxWidth(tileWidth);
                imageView.setMaxHeight(tileHeight);
                imageView.setMinimumWidth(tileWidth);
                imageView.setMinimumHeight(tileHeight);
            }

            if (isAnimated) {

                StartPuzzleAnimator startAnimator = new StartPuzzleAnimator(mBoard);
                // Kept in a field so onStop can unregister it; the progress bar hides when the
                // start animation ends.
                startAnimatorListener = new RegisteredAnimatorListener() {
                    @Override
                    public void onAnimationEnd() {
                        super.onAnimationEnd();
                        hideProgress();
                    }
                };
                startAnimator.addListener(startAnimatorListener);
                startAnimator.start();
            } else {
                // Tiles whose acceptDrop() returns false are made visible without animation, then
                // progress is hidden at once.
                for (int i = 0; i < mBoard.getChildCount(); i++) {
                    TileLayout tile = (TileLayout) mBoard.getChildAt(i);
                    if (!tile.acceptDrop()) {
                        tile.setVisible(View.VISIBLE);
                    }
                }
                hideProgress();
            }
        }
    }

}
