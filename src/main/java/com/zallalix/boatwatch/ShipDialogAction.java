package com.zallalix.boatwatch;

class ShipDialogAction extends BoatWatchActivity.CameraCallback {

    final BoatWatchActivity activity;
    final ShipAnnotation annotation;


    ShipDialogAction(BoatWatchActivity activity, ShipAnnotation annotation) {
        // CameraCallback is an inner class of BoatWatchActivity, so activity.super() supplies its
        // enclosing instance.
        activity.super();
        this.activity = activity;
        this.annotation = annotation;
    }

    @Override
    public void onFinish() {
        activity.selectAndShowShip(annotation);
    }

    @Override
    public void onCancel() {
        // A cancelled camera move still selects and shows the ship.
        activity.selectAndShowShip(annotation);
    }
}
