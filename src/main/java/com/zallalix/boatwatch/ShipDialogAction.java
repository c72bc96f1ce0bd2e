package com.zallalix.boatwatch;

class ShipDialogAction extends BoatWatchActivity.CameraAnimationCallback {

    final BoatWatchActivity activity;
    final ShipAnnotation annotation;


    ShipDialogAction(BoatWatchActivity activity, ShipAnnotation annotation) {
        // CameraAnimationCallback is an inner class of BoatWatchActivity, so activity.super() supplies its
        // enclosing instance.
        activity.super();
        this.activity = activity;
        this.annotation = annotation;
    }

    @Override
    public void onFinish() {
        activity.selectShip(annotation);
    }

    @Override
    public void onCancel() {
        // A cancelled camera move still selects and shows the ship.
        activity.selectShip(annotation);
    }
}
