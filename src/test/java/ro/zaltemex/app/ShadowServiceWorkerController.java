package ro.zaltemex.app;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Gazda (Robolectric) nu are furnizorul WebView-ului, de care are nevoie
 * ServiceWorkerController.getInstance, chemat de Capacitor când construiește puntea.
 * Aici controlorul doar ține clientul primit.
 */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    private static final ServiceWorkerController UNUL = new ServiceWorkerController() {
        private ServiceWorkerClient client;

        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
            return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient c) {
            client = c;
        }
    };

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return UNUL;
    }
}
