/*
 * Shows one vessel on a Google Map as three map objects: a flat, rotated icon marker, an optional
 * text label marker, and a short polyline projecting its motion. The static layout methods sort
 * markers by annotation length and give each a label style. Favourite and search labels are placed
 * first, and regular labels are placed only where they do not intersect labels or icons already
 * placed. rebuildIcon decodes each resource once into a shared static cache, then draws a scaled,
 * tinted square bitmap with optional halo, overlay and target ring. Map objects are mostly changed
 * from runnables posted to the activity's uiHandler, and a Timer pulse changes the icon's alpha
 * from that handler too.
 */
package com.zallalix.boatwatch;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.location.Location;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.SparseArray;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

public class ShipMarker  {
	public ShipAnnotation annotation;

    private LatLng lastPosition = null;
    private long lastUpdateTime = 0;

    private LatLng position;
    private String title;
    private String snippet;
    /**
     * The square bitmap this marker last rendered and the descriptor made from it; both are set to
     * null when the annotation has no location, and the descriptor is null when allocating the
     * bitmap failed.
     */
    Bitmap iconBitmap;
	BitmapDescriptor iconMarkerIcon;

	/**
	 * Holds at most one timer per marker, because startPulse cancels any previous timer before
	 * scheduling a new one.
	 */
	Timer pulseTimer = null;

	private Marker mainMarker;
	private Marker nameMarker;
	private Polyline trail;

    WeakReference activityRef;
	/**
	 * Resource id of the icon last drawn; it starts at -1 so the first rebuild sees a change.
	 */
	int bitmapResId = -1;
	/**
	 * Records whether the last drawn icon carried the target ring, so rebuildIcon can redraw when
	 * isTargetValid() flips.
	 */
	private boolean highlighted = false;
	/**
	 * Scale of the last drawn icon; null makes the next rebuild redraw.
	 */
	ShipAnnotation.ImageSize iconScale = null;

	/**
	 * Decoded icon bitmaps keyed by resource id and shared by every marker; the shown code only
	 * adds entries.
	 */
	private static SparseArray bitmapCache = new SparseArray();
	static ArrayList markerList = new ArrayList();
	
	/**
	 * Decoded by the first constructor call and then reused by all markers.
	 */
	private static Bitmap overlayBitmap = null;

	float density;

    Paint fillPaint,strokePaint;
	/**
	 * With inScaled off, a decoded icon keeps its resource pixel size, so on-screen size comes
	 * only from the scale that rebuildIcon applies.
	 */
	BitmapFactory.Options decodeOptions;

	/**
	 * NONE means no label is shown; FAVOURITE and SEARCH are the priority styles that are placed
	 * first and drawn larger.
	 */
	public enum ShipMarkerStyle {
		NONE,
		REGULAR,
		FAVOURITE,
		SEARCH
	}

	/**
	 * Four alpha steps of 200 ms each give an 800 ms pulse cycle.
	 */
	static float pulseAlphas[] = {1.0f,0.75f,0.5f,0.25f};
	/**
	 * Set once when the class loads, so every marker computes the same phase and all of them pulse
	 * in step.
	 */
	static long startTime = System.currentTimeMillis();
	static long pulsePeriod = 200;

	ShipMarkerStyle markerStyle = ShipMarkerStyle.REGULAR;

	public ShipMarker(Context context, LatLng pos, ShipAnnotation annotation) {

        super();

		// This must be assigned before setAnnotation, which dereferences activityRef for the pulse
		// check and the display position.
		this.activityRef = new WeakReference(context);
		
		setAnnotation(annotation);
		
		if (overlayBitmap == null) {
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inDensity = DisplayMetrics.DENSITY_DEFAULT;
			// Decoded at the default 160 dpi density and shared by every marker afterwards.
			overlayBitmap = BitmapFactory.decodeResource(context.getResources(),R.drawable.suppress_overlay, opt);
		}

        fillPaint = new Paint();
        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(3.0f);

        markerStyle = ShipMarkerStyle.REGULAR;

		this.density = context.getResources().getDisplayMetrics().density;

		DisplayMetrics metrics = new DisplayMetrics();
		((BoatWatchActivity)context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
		decodeOptions = new BitmapFactory.Options();
		decodeOptions.inScaled = false;
		decodeOptions.inDensity = metrics.densityDpi;

	}

	/**
	 * Builds a square 16 × density pixels wide, centred on the ship's screen point. For example,
	 * density 2 gives 32 px, so the left edge is x − 16. overlaps passes the icon-scale preference
	 * into this density slot.
	 */
	static Rect getIconBounds(Context context, Projection projection, float density, ShipMarker marker) {
		Point screenPosition = projection.toScreenLocation(AppUtils.toLatLng(marker.annotation.location));
		Rect rect = new Rect();
		int iconRadius = (int)(16 * density);
		rect.left = screenPosition.x - (iconRadius / 2);
		rect.right = rect.left + iconRadius;

		rect.bottom = screenPosition.y + (iconRadius / 2);
		rect.top = rect.bottom - iconRadius;
		return rect;
	}

	/**
	 * Builds a rectangle sitting above the icon, with its width and height taken from the measured
	 * text. Example: textSize 1.5 gives iconRadius 24; a 100×30 label at screen point (200, 300)
	 * spans left 150, right 250, top 258, bottom 288. For NONE, the height is zero.
	 */
	static Rect getLabelBounds(Context context, float density, Projection projection, float textSize, ShipMarker marker, ShipMarkerStyle style) {
        Point screenPosition = projection.toScreenLocation(AppUtils.toLatLng(marker.annotation.location));
		Rect rect = new Rect();
		int iconRadius = (int)(16 * textSize);
		int labelHeight = 0;
		int labelWidth = iconRadius;
		if (style != ShipMarkerStyle.NONE) {
			Point size = TextIconGenerator.measureTextIcon(context, density, marker.title, style);
			labelWidth = size.x;
			labelHeight = size.y;
		}
		rect.left = screenPosition.x - (labelWidth / 2);
		rect.right = rect.left + labelWidth;

		rect.top = screenPosition.y - (iconRadius / 2) - labelHeight;
		rect.bottom = rect.top + labelHeight;
		return rect;
	}

	/**
	 * Tests the candidate label against the other marker's label (when it has one) and then
	 * against its icon. Rect.intersect changes labelRect only when it returns true, and that case
	 * returns at once, so the second test uses the unchanged rectangle.
	 */
	static boolean overlaps(Context context, float density, Projection projection, float textSize, ShipMarker marker, ShipMarkerStyle style, ShipMarker other) {
		boolean overlap;
		Rect labelRect = getLabelBounds(context,density,projection,textSize,marker,style);
        ShipMarkerStyle otherStyle = other.markerStyle;
		if (otherStyle != ShipMarkerStyle.NONE) {
			Rect otherLabel = getLabelBounds(context, density, projection, textSize, other, otherStyle);
			overlap = labelRect.intersect(otherLabel);
            if (overlap) {
                return true;
            }
		}
		return labelRect.intersect(getIconBounds(context,projection,textSize,other));
	}

	public static void prepare() {

	}

	private void removeNameMarker(Context context, GoogleMap map) {
		if (nameMarker != null) {
			nameMarker.remove();
		}
		nameMarker = null;
	}

	static void layoutMarkers(Context context, Projection projection, Collection collection) {
		ArrayList framedList = new ArrayList();

		List sorted = new ArrayList();
		sorted.addAll(collection);
		// Collections.sort is stable, so markers with equal lengths keep their collection order,
		// and the first passes place the shortest ships first.
		Collections.sort(sorted, positionComparator);

		// The priority pass leaves framedList filled with the placed favourite and search markers,
		// which the regular pass then adds to.
		placeLabels(context,projection, framedList, true, sorted);

		// with many ships or when the preference asks for it, drop regular labels
		if ((collection.size() >= 100) || (Prefs.isHideBoatNames(context))) {
			// The priority pass skips regular markers, so any REGULAR style left from an earlier
			// layout is cleared here.
			resetRegularStyles(collection);
		} else {
		    // otherwise, try to place regular labels
			placeLabels(context, projection, framedList,false,sorted);
		}
	}

	/**
	 * In the priority pass, the obstacles are only the labels placed so far. In the regular pass,
	 * every marker in the list is an obstacle and is tested by its current markerStyle, including
	 * markers later in the list that have not been laid out yet.
	 */
	static void placeLabels(Context context, Projection projection, List framedList, boolean priority, List markers) {
		float density = context.getResources().getDisplayMetrics().density;
		List targetList;

		if (priority)  {
			targetList = framedList;
		} else {
			targetList = markers;
		}

        // The icon-scale preference goes into overlaps as its textSize, which in turn scales both
        // bounding boxes.
        float iconSize = Prefs.getIconScale(context);

        for (ShipMarker marker : (List<ShipMarker>)markers) {
			boolean favourite = marker.annotation.isFavourite(context);
			boolean searched = marker.annotation.isSavedSelection(context);
			boolean priorityLabel = (favourite || searched);
            String name = marker.annotation.shipName;

			// A nameless marker gets NONE in either pass, before the pass-type filter runs.
			if ((name == null) || (name.length() == 0)) {
				marker.markerStyle = ShipMarkerStyle.NONE;
				continue;
			}
			ShipMarkerStyle style;
			if (favourite) {
                style = ShipMarkerStyle.FAVOURITE;
			} else if (searched) {
				style = ShipMarkerStyle.SEARCH;
			} else {
				style = ShipMarkerStyle.REGULAR;
			}

	        // only process things that are the same type
            if (priorityLabel != priority) {
                // This keeps the other pass's markers unchanged in this pass.
                continue;
            }

            boolean overlaps = false;
			for (ShipMarker placed : (List<ShipMarker>)targetList) {
				// sameKey skips the marker itself, which is in the obstacle list during the
				// regular pass.
				if (!marker.annotation.sameKey(placed.annotation)) {
                    if (overlaps(context, density, projection, iconSize, marker, style, placed))  {
                        style = ShipMarkerStyle.NONE;
                        overlaps = true;
						break;
					}
				}
			}

			// only labels that fit are kept as obstacles for later ones
			if (!overlaps) {
				framedList.add(marker);
			}

            // A label that hits an obstacle ends up as NONE, so applyNameMarker will remove any
            // existing label for it.
            if (marker.markerStyle != style) {
				marker.markerStyle = style;
		    }

		}
	}

	/**
	 * Orders markers by annotation.length in ascending order, with equal lengths comparing as 0.
	 */
	public static Comparator positionComparator = new Comparator() {

		public int compareByX(ShipMarker simple1, ShipMarker simple2) {

				int x1 = simple1.annotation.length;
				int x2 = simple2.annotation.length;
				if (x1 < x2) {
					return -1;
				} else if (x1 == x2) {
					return 0;
				}
				return 1;
		}

		@Override
		public int compare(final Object o1, final Object o2) {
	    return compareByX((ShipMarker)o1, (ShipMarker)o2);
		}
	};

    /**
     * The density argument is not used. The 0 returned for NONE is the signal refreshNameMarker
     * checks to remove a label.
     */
    public static  float getLabelTextSize(ShipMarkerStyle style, float density) {
        switch (style) {
            case FAVOURITE:
            case SEARCH:
                return 20.0f;
            case REGULAR:
                return 15.0f;
            default:
                return 0;
        }
    }

	private void startPulse() {

		if (this.pulseTimer != null) {
			pulseTimer.cancel();
			pulseTimer = null;
		}
		this.pulseTimer = new Timer();
		// The first tick comes after 200 ms and repeats every 200 ms on the Timer's own thread,
		// which is why PulseTask posts its work to uiHandler.
		pulseTimer.schedule(new PulseTask(),pulsePeriod, pulsePeriod);

	}

	private void stopPulse() {
		if (this.pulseTimer != null) {
			pulseTimer.cancel();
			pulseTimer = null;
		}
	}

	/**
	 * Defers applyMainMarker to the activity's uiHandler, so the Marker calls run on that
	 * handler's thread and not on the caller's thread.
	 */
	private void postMainMarker(final Context context, final GoogleMap map, final boolean iconChanged) {
        ((BoatWatchActivity)context).uiHandler.post(new Runnable() {
            public void run() {
                applyMainMarker(context, map, iconChanged);
            }
        });
    }

    private void postNameMarker(final Context context, final GoogleMap map, final boolean iconChanged) {
        ((BoatWatchActivity) context).uiHandler.post(new Runnable() {
            public void run() {
                applyNameMarker(context, map, iconChanged);
            }
        });
    }

    public ShipAnnotation getAnnotation() {
		return annotation;
	}

    private void addNameMarker(Context context, GoogleMap map, float textSize, int textStyle) {

		TextIconGenerator iconGenerator = new TextIconGenerator(context);

		iconGenerator.configure(textStyle, textSize);

		// This returns null when the generator gives the text zero width or height; the marker is
		// then left without a label.
		Bitmap icon = iconGenerator.renderBitmapWithText(title);
        if (icon == null) {
            AppLog.debug("AddShipMarker", "addShipNameMarker icon is null probably due to zero height and width from makeIcon");
            nameMarker = null;
            return;
        }

		MarkerOptions options = new MarkerOptions()
			.icon(BitmapDescriptorFactory.fromBitmap(iconGenerator.renderBitmapWithText(title)))
			.position(getPosition())
			.anchor(iconGenerator.getAnchorX(), iconGenerator.getAnchorY());

		nameMarker = map.addMarker(options);
		
	}

	public static boolean isPriority(ShipMarkerStyle markerStyle) {
		if (markerStyle == ShipMarkerStyle.FAVOURITE) {
			return true;
		} else if (markerStyle == ShipMarkerStyle.SEARCH){
			return true;	
		} else {
			return false;
		}
		
	}

	private boolean updateIcon(Context context, Projection projection) {
		return rebuildIcon(context, projection, false);
    }

    /**
     * Returns true when the icon was redrawn, or when allocating its bitmap failed. Returns false
     * when there is no location or nothing changed. A redraw is triggered by force, by a missing
     * descriptor, by the ring state differing from isTargetValid(), by a new resource id, or by a
     * new scale.
     */
    private boolean rebuildIcon(Context context, Projection projection, boolean force) {
		ShipAnnotation annotation = this.annotation;
		if ((annotation == null) || (annotation.location == null)) {
			iconBitmap = null;
			iconMarkerIcon = null;
			return false;
		} 

		boolean iconChanged = (force || (iconMarkerIcon == null));
		if (highlighted != this.annotation.isTargetValid()) {
			iconChanged = true;
		}
		 
		int resId = annotation.iconResId();

		if (resId != bitmapResId) {
			iconChanged = true;
		}
		
		Bitmap iconBitmap = (Bitmap)bitmapCache.get(resId);
		if (iconBitmap == null) {
			// Decoded once with decodeOptions and then shared through the cache by every marker
			// that uses the same resource.
			iconBitmap = BitmapFactory.decodeResource(context.getResources(), resId,decodeOptions);
			bitmapCache.put(resId, iconBitmap);
		}
		
		ShipAnnotation.ImageSize newScale = annotation.computeIconSize(context, iconBitmap, projection);
		

		// no benefit to showing things half the screen size.

		int shrinks = 0;
		// Halves the scale until the scaled width is at most half the screen. Example: a 64 px
		// icon at scale 10 on a 1080 px screen gives 640 > 540, so the scale becomes 5 and the
		// width 320, with shrinks = 1. Height is halved too to keep the aspect ratio.
		while ((iconBitmap.getWidth() * newScale.width) > (BoatWatchActivity.getScreenSize() / 2)) {
			shrinks ++;
			newScale.width /= 2;
			newScale.height /= 2;
		}
		if (shrinks > 0) {
			// The number of halvings is passed to the activity as a zoom adjustment request.
			BoatWatchActivity.requestZoomAdjustment(shrinks);
		}

		// The comparison uses the scale after halving, so a clamped scale that matches the last
		// one does not cause a redraw.
		if ((iconScale == null) || (iconScale.width != newScale.width) || (iconScale.height != newScale.height)) {
			iconChanged = true;
		}

		if (!iconChanged) {
			return false;
		} else {
			// State is recorded only when a redraw follows, so the next call compares against what
			// is actually drawn.
			bitmapResId = resId;
			iconScale = newScale;
		}

		// The canvas is a square 10% wider than the scaled icon, leaving room for the ring.
		// Example: 64 px × 1.5 = 96, then × 1.1 = 105.6, which truncates to 105.
		int canvasWidth = (int)(iconBitmap.getWidth() * 1.1f * newScale.width);
		this.iconBitmap = createCanvasBitmap(canvasWidth);
		if (this.iconBitmap == null) {
			iconMarkerIcon = null;
			// Returning true with a null descriptor makes callers treat the icon as changed.
			return true;
		}

		// The bitmap is new, but it is erased to transparent so the corners outside the icon stay
		// clear.
		this.iconBitmap.eraseColor(Color.TRANSPARENT);

		Canvas canvas = new Canvas(this.iconBitmap);


        // A MULTIPLY filter darkens the icon's pixels by the type colour. fillPaint also draws the
        // overlay, so the overlay is tinted whenever the icon is.
        PorterDuffColorFilter filter = new PorterDuffColorFilter(
                annotation.colorForType(), PorterDuff.Mode.MULTIPLY);

        if (annotation.shouldTint()) {
            this.fillPaint.setColorFilter(filter);
        } else {
            this.fillPaint.setColorFilter(null);
        }

		float canvasWidthF = canvas.getWidth();
		float canvasHeightF = canvas.getHeight();
		float iconWidthF = iconBitmap.getWidth();
		float iconHeightF = iconBitmap.getHeight();

		Matrix matrix = new Matrix();
		// The icon is moved so its centre sits at the origin, scaled about that point, then moved
		// to the canvas centre. Example: a 64 px icon at scale 1.5 on a 105 px canvas spans about
		// 4.5 to 100.5.
		matrix.postTranslate(- iconWidthF / 2, - iconHeightF / 2); 	// move canvas to center 
		matrix.postScale(iconScale.width, iconScale.height);		// scale on center 
		matrix.postTranslate(canvasWidthF / 2,canvasHeightF / 2);	// move icon back to middle
    	
    	if (ShipAnnotation.isSuppressed(context, annotation)) {
    		// The halo is drawn before the icon, so it sits underneath it.
    		drawHalo(canvas, Color.argb(64,255,128,0));
    	}
    	
    	canvas.drawBitmap(iconBitmap, matrix, this.fillPaint);
    	
    	// draw suppressed bitmap
    	
    	if (ShipAnnotation.isSuppressed(context, annotation)) {
			// The overlay is centred at its own decoded size; it is not scaled with the icon.
			canvas.drawBitmap(overlayBitmap,(canvas.getWidth() - overlayBitmap.getWidth())/2,(canvas.getHeight() - overlayBitmap.getHeight()) / 2,this.fillPaint);
    	}
    	
		if (this.annotation.isTargetValid()) {
            this.strokePaint.setColor(annotation.colorForType());
 
            // The ring's diameter is the scaled icon width plus 2 px. Both axes use the canvas
            // width, which is correct because the canvas is square.
            int circleRadius = (int)(iconBitmap.getWidth() * newScale.width) + 2;

			canvas.drawOval(new RectF((canvas.getWidth() - circleRadius) / 2,
					(canvas.getWidth() - circleRadius) / 2,
					(canvas.getWidth() - circleRadius) / 2 + circleRadius,
					(canvas.getWidth() - circleRadius) / 2 + circleRadius), strokePaint);
			highlighted = true;
		} else {
			highlighted = false;
		}
		
		this.iconMarkerIcon = BitmapDescriptorFactory.fromBitmap(this.iconBitmap);

        return true;
	}

	static void resetRegularStyles(Collection collection) {
		for (ShipMarker shipMarker : (Collection<ShipMarker>)collection) {
			if (shipMarker.markerStyle == ShipMarkerStyle.REGULAR) {
				shipMarker.markerStyle = ShipMarkerStyle.NONE;
			}
		}
	}

	/**
	 * A non-NONE style posts applyNameMarker. A NONE style posts removal only if a label exists;
	 * the nameMarker check is made on the calling thread.
	 */
	public void refreshNameMarker(Context context, GoogleMap map, boolean iconChanged) {
		ShipMarkerStyle shipMarkerStyle = markerStyle;
		float textSize = ShipMarker.getLabelTextSize(shipMarkerStyle, density);
        if (textSize > 0) {
            postNameMarker(context, map, iconChanged);
        } else if (nameMarker != null) {
			removeNameMarkerOnUi(context,map);
		}
	}

	public void clearMarkers(Context context, GoogleMap map) {
        Handler pendingHandler = ((BoatWatchActivity) context).uiHandler;
        // The pulse stops at once, so no later tick changes the alpha of a marker that is about to
        // be removed.
        stopPulse();

        pendingHandler.post(new Runnable() {
            @Override
            public void run() {
                removeMarkers(context, map);
                removeNameMarker(context, map);
            }
        });
	}

	/**
	 * This runs directly on the calling thread, unlike clearMarkers, so callers must already be on
	 * the map's thread.
	 */
	public void removeMarkers(Context context, GoogleMap map) {

		if (mainMarker != null) {
			mainMarker.remove();
		}
		mainMarker = null;
		if (trail != null) {
            trail.remove();
		}
		trail = null;

		clearExtras();
		
	}



	public void updateRotation() {
		double rotation;

		// The icon art is offset by 90°. Heading beats course, and course beats the location's
		// bearing. Example: heading 300 gives 390, which wraps to 30. Only one 360 is subtracted.
		rotation = (90 + annotation.location.getBearing());

		if (AppUtils.hasValidHeading(annotation)) {
			// heading in degrees.
			rotation = 90 + (annotation.trueHeading);
		} else if (AppUtils.hasValidCourse(annotation)) {

            // course over ground in degrees
			rotation = 90 + (annotation.courseOverGround);
		}

		if (rotation > 360) {
			rotation -= 360;
		}

		// mainMarker must exist here, otherwise a NullPointerException is thrown.
		mainMarker.setRotation((float)rotation);

		float scale = this.annotation.defaultScale();

        // This alpha holds only until the next pulse tick replaces it.
        mainMarker.setAlpha(scale);

        }

	
	public void showInfoWindow() {
		mainMarker.showInfoWindow();
	}


	public void setAnnotation(ShipAnnotation annotation) {

        String title;
        // The title falls back in order: "SART" for a nameless SART, then the ship name, then the
        // MMSI, then "BB" plus the bbsiId, then "Unknown". Example: empty name and MMSI with
        // bbsiId 42 gives "BB42".
        if (annotation.isSart() && AppUtils.isNullOrEmpty(annotation.shipName)) {
            title = "SART";
        } else {
            title = annotation.shipName;
        }

		if (AppUtils.isNullOrEmpty(title)) {
			if (!AppUtils.isNullOrEmpty(annotation.mmsi)) {
				title = annotation.mmsi;
			} else if (AppUtils.isNullOrEmpty(title) && !AppUtils.isNullOrEmpty(annotation.bbsiId)){
				title = "BB" + annotation.bbsiId;
			} else {
				title = "Unknown";
			}
		}

        // The snippet is the type text followed by the destination, with the MMSI used when the
        // destination is empty or "NONE". SART annotations use status and region instead. A
        // snippet that is exactly one space is replaced by the status text when a bbsiId exists.
        String details = annotation.typeText() + " " +
                        ((AppUtils.isNullOrEmpty(annotation.destination) || annotation.destination.equalsIgnoreCase("NONE")) ? annotation.mmsi : annotation.destination);

        if (annotation.isSart()) {
            details = annotation.statusText() + " " + annotation.region;
        }
        if (details.equals(" ") && !AppUtils.isNullOrEmpty(annotation.bbsiId)) {
            details = annotation.statusText();
        }

        // The pulse runs only while canShowFor allows it, and this check runs before the new
        // annotation is stored.
        if (annotation.canShowFor((Context) activityRef.get())) {
            startPulse();
        } else {
            stopPulse();
        }

		this.position = AppUtils.toLatLng(annotation.locationForDisplay((Context)activityRef.get()));

        this.title = title;
        this.snippet = details;
        this.annotation = annotation;
    }

    public LatLng getPosition() {
		// The position is recomputed from the annotation each time, so it follows location changes
		// without a new setAnnotation call.
		return AppUtils.toLatLng(annotation.locationForDisplay((Context)activityRef.get()));
	}

    public void openShipDetails(Context context) {
        // Paid users open the details screen; everyone else gets the yearly upgrade offer tagged
        // for details.
        if (Prefs.hasPaidAccess(context)) {
            Intent intent = new Intent(context, ShipBWDetailsActivity.class);
            intent.putExtra("shipUid", annotation.shipKey);
            context.startActivity(intent);
        } else {
            Intent intent = new Intent(context, PurchaseActivity.class);
            intent.putExtra("purchase_activity_for_upgrade_yearly", true);
            intent.putExtra("purchase_context_tag", "detailsupgradeoffer");
            context.startActivity(intent);
        }
    }

    public void clearExtras() {
		
	}

    /**
     * The info window's star: a favourite asks to be removed, a free user's second favourite
     * asks for the upgrade, anything else becomes a favourite.
     */
    public void toggleFavourite(BoatWatchActivity activity) {
        if (annotation.isFavourite(activity)) {
            // The ship key is set on the activity before the removal dialog opens.
            BoatWatchActivity.selectedShipUid = annotation.shipKey;
            activity.showRemoveFavouriteDialog();
        } else if (!Prefs.hasPaidAccess(activity) && Prefs.getFavouriteCount(activity) > 0) {
            activity.showUpgradeForMultiFavouritesDialog(annotation.shipKey);
        } else {
            activity.makeFavourite(annotation);
        }
    }

    private PolylineOptions buildTrail(ArrayList points) {
        int trailColor;
        Context context = (Context)activityRef.get();

        // The "MyBoat" key always draws in the app's blue; other ships use their default colour.
        if ((!AppUtils.isNullOrEmpty(annotation.shipKey)) && (annotation.shipKey.equalsIgnoreCase("MyBoat"))) {
            trailColor = context.getResources().getColor(R.color.BoatWatchBlue);
        } else {
            trailColor = annotation.defaultColor();
        }

        return new PolylineOptions().addAll(points).width(3.0f)
                .color(trailColor)
                .geodesic(true);
    }

    /**
     * Builds a two-point line from the displayed position to the annotation's extrapolateTo(120L)
     * result.
     */
    private ArrayList getTrailPoints() {
        ArrayList points = new ArrayList();
        points.add(getPosition());
        Location estimated = annotation.extrapolateTo(120L);
        points.add(new LatLng(estimated.getLatitude(),estimated.getLongitude()));
        return points;
    }

    void updateTrail(GoogleMap map) {
        // The projection is shown only for ships moving faster than 0.1 with valid speed data. An
        // existing polyline gets new points; a stopped ship has its polyline removed.
        if ((annotation.location.getSpeed() > 0.1) && ! annotation.isSpeedInvalid()) {
            ArrayList points = getTrailPoints();

            if (trail == null) {
                trail = map.addPolyline(buildTrail(points));
            } else {
                trail.setPoints(points);
            }
        } else {
            if (trail != null) {
                trail.remove();
                trail = null;
            }
        }
    }

    public void onSelected(final BoatWatchActivity bwActivity) {
        if (!Prefs.hasPaidAccess(bwActivity)) {
            selectWithLimit(bwActivity);
        } else {
            selectNoLimit(bwActivity);
        }
    }

    /**
     * Creates the marker on the first call. Later calls refresh its position, title and snippet,
     * and swap the icon only when changeIcon is set. Each call also updates the trail and
     * rotation, which resets the alpha.
     */
    public void applyMainMarker(Context context, GoogleMap map, boolean changeIcon) {
        if (mainMarker == null) {
            mainMarker = map.addMarker(new MarkerOptions()
                    .position(getPosition())
                    .title(title)
                    .snippet(snippet)
                    .draggable(false)
                    .icon(iconMarkerIcon)
                    .flat(true)
                    .anchor(0.5f, 0.5f)
            );
            mainMarker.setAnchor(0.5f, 0.5f);
            updateTrail(map);
            updateRotation();
        } else {
            mainMarker.setPosition(getPosition());
                mainMarker.setTitle(title);
                mainMarker.setSnippet(snippet);
                if (changeIcon) {
                    mainMarker.setIcon(iconMarkerIcon);
                }

        }
        updateTrail(map);
        updateRotation();
    }

    /**
     * An existing label is moved, or removed when the style is NONE, and keeps its current bitmap.
     * A new label is made only when none exists. Text styles are 5 or 3 for priority styles and 4
     * or 2 otherwise, with the higher value used when changeIcon is set.
     */
    public void applyNameMarker(Context context, GoogleMap map, boolean changeIcon) {
        if (nameMarker != null) {
            if (this.markerStyle == ShipMarkerStyle.NONE) {
                removeNameMarker(context, map);
            } else {
                nameMarker.setPosition(getPosition());
            }
        } else {
            ShipMarkerStyle style = this.markerStyle;
            if (style != ShipMarkerStyle.NONE) {
                float textSize = getLabelTextSize(style, density);
                if (ShipMarker.isPriority(this.markerStyle)) {
                    if (changeIcon) {
                        addNameMarker(context, map, textSize, 5);
                    } else {
                        addNameMarker(context, map, textSize, 3);
                    }
                } else {
                    if (changeIcon) {
                        addNameMarker(context, map, textSize, 4);
                    } else {
                        addNameMarker(context, map, textSize, 2);
                    }
                }
            }
        }
    }

        private class PulseTask extends TimerTask {
            public void run() {
                BoatWatchActivity activity = (BoatWatchActivity) activityRef.get();
                activity.uiHandler.post(new Runnable() {
                    public void run() {
                        if (mainMarker != null) {
                            long timeNow = System.currentTimeMillis();
                            // The phase comes from shared elapsed time. Example: 1,700 ms since
                            // startTime gives 8 pulses, index 8 % 4 = 0, so alpha is 1.0.
                            long timeFromStart = timeNow - startTime;
                            long pulses = timeFromStart / pulsePeriod;
                            int whichPulse = (int)pulses % pulseAlphas.length;
                            float whichAlpha = pulseAlphas[whichPulse];
                            mainMarker.setAlpha(whichAlpha);
                        }
                    }
                });
            }
    }

	/**
	 * The icon is rebuilt on the caller's thread. The posted runnable always replaces the map
	 * marker, whether or not the icon changed.
	 */
	public void createMainMarker(final Context context, final GoogleMap map, Projection projection) {
        boolean mustCreate = updateIcon(context, projection);

        ((BoatWatchActivity)context).uiHandler.post(new Runnable() {
            public void run() {
                if (mainMarker != null) {
                    mainMarker.remove();
                }
                mainMarker = map.addMarker(new MarkerOptions()
                                .position(getPosition())
                                .title(title)
                                .snippet(snippet)
                                .draggable(false)
                                .icon(iconMarkerIcon)
                                .flat(true)
                                .anchor(0.5f, 0.5f)
                );
                mainMarker.setAnchor(0.5f, 0.5f);

                updateRotation();
                updateTrail(map);
            }
        });

    }

    void openDetails(Context context) {
        openShipDetails(context);
    }

    /**
     * Fills a full-width oval with the given colour. Its vertical edges are set a quarter of the
     * canvas height in from the bottom and the top.
     */
    void drawHalo(Canvas canvas, int color) {
		Paint rectPaint = new Paint();
		rectPaint.setColor(color);
		rectPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		
		int height = canvas.getHeight() / 4;
		RectF boundRect = new RectF();
		boundRect.left = 0;
		boundRect.right = canvas.getWidth();
		boundRect.bottom = height;
		boundRect.top = canvas.getHeight() - height;
		
		canvas.drawOval(boundRect, rectPaint);
		
		
	}

	/**
	 * Restricted ships only get a message. Otherwise, free users see free details while they have
	 * views left, and after that the ship is selected and the upgrade offer is shown.
	 */
	public void selectWithLimit(final BoatWatchActivity bwActivity) {
		if (!Prefs.isRestricted(bwActivity, Prefs.getAnnotationId(annotation))) {
			if (Prefs.getRemainingFreeViews(bwActivity) > 0) {
				bwActivity.showFreeDetails(annotation.shipKey);
			} else {
				bwActivity.selectShip(annotation);
				bwActivity.showUpgradeOffer();
			}
		} else  { 
			bwActivity.showRestrictedMessage();
		}
	}

	public void selectNoLimit(final BoatWatchActivity bwActivity) {
		if (!Prefs.isRestricted(bwActivity, Prefs.getAnnotationId(annotation))) {
			bwActivity.selectShip(annotation);
		} else  { 
			bwActivity.showRestrictedMessage();
		}
	}

    public boolean rebuildIconForced(Context context, Projection projection) {
        return rebuildIcon(context, projection, true);
    }

    public void refreshMainMarker(final Context context, final GoogleMap map, Projection projection) {
        // The icon is rebuilt now, and the map update is posted with that result.
        boolean changeIcon = updateIcon(context, projection);
        postMainMarker(context, map, changeIcon);
    }

    public void applyMainMarkerIfChanged(Context context, GoogleMap map, Projection projection) {
        // The forced rebuild makes changeIcon true unless the annotation or its location is
        // missing. applyMainMarker then runs on the calling thread.
        boolean changeIcon = rebuildIconForced(context, projection);

        applyMainMarker(context, map, changeIcon);
    }

    public void reshowInfoWindow() {
        if (mainMarker != null) {
            showInfoWindow();
        }
    }

    public void removeNameMarkerOnUi(final Context context, final GoogleMap map) {
        ((BoatWatchActivity) context).uiHandler.post(new Runnable() {
            @Override
            public void run() {
                removeNameMarker(context, map);
            }
        });


    }

    /**
     * Returns a square ARGB_8888 bitmap. If creation throws an Exception, for example for a
     * non-positive width, it is logged and null is returned.
     */
    public Bitmap createCanvasBitmap(int canvasWidth) {
        Bitmap bitmap = null;
        try {
            bitmap = Bitmap.createBitmap(canvasWidth, canvasWidth, Bitmap.Config.ARGB_8888);
        } catch (Exception e) {
            AppLog.verbose("Recycler", "exception " + e.getLocalizedMessage());
        }
        return bitmap;
    }

    public String getMarkerId() {
        // This is null until the main marker is added, and again after removeMarkers.
        if (mainMarker == null) {
            return null;
        } else {
            return mainMarker.getId();
        }
    }
}
