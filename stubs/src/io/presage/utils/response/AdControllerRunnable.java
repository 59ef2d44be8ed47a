// Stand-in for the Presage SDK's AdControllerRunnable (io.presage.utils.response): shows an ad's controller.
package io.presage.utils.response;

import io.presage.ads.NewAdController;

public final class AdControllerRunnable implements Runnable {

    private final NewAdController controller;

    public AdControllerRunnable(AdResponseHandler handler, NewAdController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        controller.show();
    }
}
