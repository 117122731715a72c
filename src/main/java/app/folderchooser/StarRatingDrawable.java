package app.folderchooser;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Draws a star outline as three straight strokes. Each stroke runs from a point on one path pair
 * to a point on another, both sampled at the same progress, so changing progress slides the line
 * ends along curves.
 */
public class StarRatingDrawable extends Drawable {

    /**
     * Scratch points shared by all three strokes. Each drawStroke overwrites both before using
     * them, so after draw they hold only the last stroke.
     */
    public final float[] startPoint = new float[] {0, 0};
    public final float[] endPoint = new float[] {0, 0};

    public final boolean roundCap;

    public final float halfStroke;

    public final Paint paint;
    public final Rect bounds;

    public float deltaX, deltaY, lineLength, trimRatio, strokeRatio, progress;

    public StarStroke firstStroke, secondStroke, thirdStroke;

    public boolean flipped;
    
    /**
     * Creates the drawable with butt stroke caps.
     *
     * @param resources needed to calculate device density to provide a correct scaled output drawable
     */
    public StarRatingDrawable(Resources resources) {
        this(resources, false);
    }


    /**
     * Creates the drawable with configurable stroke caps. With round caps every stroke is trimmed
     * by half the stroke width at both ends before it is drawn.
     *
     * @param resources needed to calculate device density to provide a correct scaled output drawable
     * @param isRoundCap The round caps for the stroke
     */
    public StarRatingDrawable(Resources resources, boolean isRoundCap) {
        roundCap = isRoundCap;

        final float density = resources.getDisplayMetrics().density;
        // The stroke is 2 dp wide, so halfStroke is 1 dp, which is 3 px at density 3.
        final float strokeThickness = 2 * density;

        halfStroke = strokeThickness / 2f;

        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        paint.setStrokeCap(roundCap ? Paint.Cap.ROUND : Paint.Cap.BUTT);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeThickness);

        // A 23.5 dp square, truncated to an int: 70 px at density 3 (70.5) and 47 px at density 2.
        // The path coordinates below are written for density 3, in the 0 to 70 range.
        final int size = (int) (23.5f * density);

        bounds = new Rect(0, 0, size, size);

        // Index pairs 0/1, 2/3 and 4/5 each feed one PathSampler. Each second path starts where
        // its first ends: 5.042 + 55.49 = 60.532 and 20 - 2.765 = 17.235. Sampling therefore stays
        // continuous at progress 0.5.
        final Path[] pathMain = {
                new Path(),
                new Path(),
                new Path(),
                new Path(),
                new Path(),
                new Path()
        };

        final Path[] pathChild = {
                new Path(),
                new Path(),
                new Path(),
                new Path(),
                new Path(),
                new Path()
        };

        pathMain[0].moveTo(5.042f, 20);
        pathMain[0].rCubicTo(8.125f, -16.317f, 39.753f, -27.851f, 55.49f, -2.765f);

        pathMain[1].moveTo(60.531f, 17.235f);
        pathMain[1].rCubicTo(11.301f, 18.015f, -3.699f, 46.083f, -23.725f, 43.456f);

        // Paths are scaled before their PathSampler is built, because the sampler measures path
        // lengths in its constructor.
        scalePath(pathMain[0], density);
        scalePath(pathMain[1], density);

        final PathSampler firstStrokeMain = new PathSampler(pathMain[0], pathMain[1]);

        pathChild[0].moveTo(64.959f, 20);
        pathChild[0].rCubicTo(4.457f, 16.75f, 1.512f, 37.982f, -22.557f, 42.699f);

        pathChild[1].moveTo(42.402f, 62.699f);
        pathChild[1].cubicTo(18.333f, 67.418f, 8.807f, 45.646f, 8.807f, 32.823f);

        scalePath(pathChild[0], density);
        scalePath(pathChild[1], density);

        final PathSampler firstStrokeChild = new PathSampler(pathChild[0], pathChild[1]);
        firstStroke = new StarStroke(firstStrokeMain, firstStrokeChild);

        pathMain[2].moveTo(5.042f, 35);
        pathMain[2].cubicTo(5.042f, 20.333f, 18.625f, 6.791f, 35, 6.791f);

        pathMain[3].moveTo(35, 6.791f);
        pathMain[3].rCubicTo(16.083f, 0, 26.853f, 16.702f, 26.853f, 28.209f);

        scalePath(pathMain[2], density);
        scalePath(pathMain[3], density);

        final PathSampler secondStrokeMain = new PathSampler(pathMain[2], pathMain[3]);

        pathChild[2].moveTo(64.959f, 35);
        pathChild[2].rCubicTo(0, 10.926f, -8.709f, 26.416f, -29.958f, 26.416f);

        pathChild[3].moveTo(35, 61.416f);
        pathChild[3].rCubicTo(-7.5f, 0, -23.946f, -8.211f, -23.946f, -26.416f);

        scalePath(pathChild[2], density);
        scalePath(pathChild[3], density);

        final PathSampler secondStrokeChild = new PathSampler(pathChild[2], pathChild[3]);
        secondStroke = new StarStroke(secondStrokeMain, secondStrokeChild);

        pathMain[4].moveTo(5.042f, 50);
        pathMain[4].cubicTo(2.5f, 43.312f, 0.013f, 26.546f, 9.475f, 17.346f);

        pathMain[5].moveTo(9.475f, 17.346f);
        pathMain[5].rCubicTo(9.462f, -9.2f, 24.188f, -10.353f, 27.326f, -8.245f);

        scalePath(pathMain[4], density);
        scalePath(pathMain[5], density);

        final PathSampler thirdStrokeMain = new PathSampler(pathMain[4], pathMain[5]);

        pathChild[4].moveTo(64.959f, 50);
        pathChild[4].rCubicTo(-7.021f, 10.08f, -20.584f, 19.699f, -37.361f, 12.74f);

        pathChild[5].moveTo(27.598f, 62.699f);
        pathChild[5].rCubicTo(-15.723f, -6.521f, -18.8f, -23.543f, -18.8f, -25.642f);

        scalePath(pathChild[4], density);
        scalePath(pathChild[5], density);

        final PathSampler thirdStrokeChild = new PathSampler(pathChild[4], pathChild[5]);
        thirdStroke = new StarStroke(thirdStrokeMain, thirdStrokeChild);
    }

    /**
     * Flipping the star upside down
     *
     * @param flipped True if flipped else false
     */
    public void setFlipped(boolean flipped) {
        this.flipped = flipped;

        invalidateSelf();
    }

    /**
     * Setting the star rating progress. Valid range is between 0 and 1 inclusive,
     * values outside of it reset the progress to 0
     *
     * @param value The current progress as a float between 0 and 1
     */
    public void setProgress(float value) {
        // Out-of-range values reset rather than clamp, so 1.2 gives 0, not 1.
        progress = value > 1 || value < 0 ? 0 : value;

        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        if(flipped) {
            canvas.save();

            int actualWidth = getIntrinsicWidth();
            int actualHeight = getIntrinsicHeight();

            // Mirrors about the horizontal centre line of the intrinsic size, not getBounds().
            // Integer division gives 35 for a 70 px star.
            canvas.scale(1, -1, actualWidth/2, actualHeight/2);
        }

        // Strokes are drawn in intrinsic coordinates from the canvas origin, and bounds set by the
        // host are not applied.
        firstStroke.drawStroke(canvas);
        secondStroke.drawStroke(canvas);
        thirdStroke.drawStroke(canvas);

        if(flipped) {
            canvas.restore();
        }
    }

    /**
     *
     * @return the intrinsic width of the drawable
     */
    @Override
    public int getIntrinsicWidth() {
        return bounds.width();
    }

    /**
     *
     * @return the intrinsic height of the drawable
     */
    @Override
    public int getIntrinsicHeight() {
        return bounds.height();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);

        invalidateSelf();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);

        invalidateSelf();
    }

    /**
     * Sets the star rating color. This is the core stroke color, this function should be
     * used if the client does not want to set a color filter
     *
     * @param paintColor The color for the star
     */
    public void setPaintColor(int paintColor) {
        paint.setColor(paintColor);

        invalidateSelf();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getOpacity() {
        // Strokes cover only part of the square and have anti-aliased edges.
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * The scale operation made for every different display density. The paths are
     * defined for a density of 3
     *
     * @param path The pre-computed path to scale
     * @param density The current device display density
     */
    public static void scalePath(Path path, float density) {
        // An exact match skips an identity transform.
        if(density == 3) return;

        Matrix scaleMatrix = new Matrix();

        // At density 2 the factor is about 0.667, so x = 60.531 becomes about 40.35.
        float factor = density/3;

        scaleMatrix.setScale(factor, factor, 0, 0);

        path.transform(scaleMatrix);
    }

    /**
     * Inner class that reads the outer progress, paint, roundCap and shared scratch points.
     */
    public class StarStroke {
        public final PathSampler firstPath, secondPath;

        public StarStroke(PathSampler firstPathSampler, PathSampler secondPathSampler) {
            firstPath = firstPathSampler;
            secondPath = secondPathSampler;
        }

        public final void drawStroke(Canvas canvas) {
            PathSampler.sample(firstPath, progress, startPoint);
            PathSampler.sample(secondPath, progress, endPoint);

            // Round caps extend halfStroke past each endpoint. Trimming pulls both ends in by that
            // amount, so the visible length matches the butt-cap line.
            if(roundCap) {
                trimToCaps();
            }

            canvas.drawLine(startPoint[0], startPoint[1], endPoint[0], endPoint[1], paint);
        }

        public final void trimToCaps() {
            deltaX = endPoint[0] - startPoint[0];
            deltaY = endPoint[1] - startPoint[1];

            lineLength = (float) Math.sqrt((deltaX * deltaX) + (deltaY * deltaY));

            // The start moves halfStroke toward the end, and the end moves halfStroke toward the
            // start. With length 10 and halfStroke 3, the segment between cap centres is 4 px, and
            // the caps bring the visible length back to 10.
            trimRatio = (lineLength - halfStroke)/lineLength;
            strokeRatio = halfStroke/lineLength;

            // The start must be computed before endPoint is overwritten below, since both steps
            // read the original end.
            startPoint[0] = endPoint[0] - (deltaX * trimRatio);
            startPoint[1] = endPoint[1] - (deltaY * trimRatio);

            endPoint[0] = endPoint[0] - (deltaX * strokeRatio);
            endPoint[1] = endPoint[1] - (deltaY * strokeRatio);
        }
    }

    public static class PathSampler {
        public final PathMeasure firstPathMeasure, secondPathMeasure;
        public final float firstPathLength, secondPathLength;

        public PathSampler(Path first, Path second) {
            firstPathMeasure = new PathMeasure(first, false);
            secondPathMeasure = new PathMeasure(second, false);

            firstPathLength = firstPathMeasure.getLength();
            secondPathLength = secondPathMeasure.getLength();
        }

        public static void sample(PathSampler pathSampler, float progress, float[] point) {
            pathSampler.sampleAt(progress, point);
        }

        public final void sampleAt(float progress, float[] point) {
            // The first half of progress walks the first path and the second half walks the
            // second, so 0.75 lands halfway along the second path. progress is a local copy, and
            // the caller's value is unchanged.
            if(progress <= 0.5f) {
                progress *= 2;
                firstPathMeasure.getPosTan(firstPathLength * progress, point, null);
            } else {
                progress = (progress - 0.5f) * 2;
                secondPathMeasure.getPosTan(secondPathLength * progress, point, null);
            }
        }
    }
}
