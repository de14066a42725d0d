/*
 * Loads a route's schedule page into a WebView when onRouteShown fires, using https for the start
 * URL and trying https first for each http request the WebView makes. A spinner dialog covers the
 * page until progress reaches 100. Main-frame errors retry the failing URL a bounded number of
 * times before the failure view is shown, and a lost render process removes and destroys the
 * WebView. When the activity's Rider has multiple routes, the multi-route view replaces the
 * WebView and nothing is loaded.
 */
package app.layout.anchor;

import listeners.DataListener;
import listeners.FragmentCreatedListener;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.banner.Route;
import app.banner.Vehicle;
import app.banner.Stop;
import app.transit.Rider;

import com.rensatix.android.activities.MainActivity;
import com.rensatix.android.umn_transit.R;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.net.URL;
import java.net.URLConnection;
import java.util.List;

/**
 * Shows the selected route's schedule page in a WebView, with a loading dialog, a load-failure
 * view and a multi-route view. Only onRouteShown acts; the other data callbacks are ignored.
 */
public class ScheduleFragment extends Fragment implements DataListener {
    /**
     * Set to null once the render process is lost, after which loadSchedule loads nothing.
     */
    WebView scheduleWebView;
    /**
     * Built in onCreateView. It is shown only when the fragment is visible to the user, and
     * dismissed 400 ms after a page reaches full progress.
     */
    private ProgressDialog loadingDialog = null;
    FragmentCreatedListener fragmentListener;
    private RelativeLayout loadFailureView = null;
    private RelativeLayout multiRouteView = null;
    /**
     * Counts main-frame load errors; only showLoadFailure resets it, so a successful load leaves
     * it unchanged.
     */
    private int retryCount = 0;

    @Override
    public void onRouteShown(Route route, int position) {
        loadSchedule(route);
    }

    @Override
    public void onBusesUpdated(List<Vehicle> buses) {

    }

    @Override
    public void onRouteHidden(Route route, int position) {

    }

    @Override
    public void onLoadEvent(Rider.RouteEvent event) {
    }

    @Override
    public void onDataRefreshed() {
    }

    @Override
    public void onErrorEvent(Rider.RouteEvent event) {
    }

    @Override
    public void onBusesCleared() {
    }

    @Override
    public void onStopSelected(Stop stop, boolean expand) {
    }

    @Override
    public void onRefreshStarted() {
    }

    /**
     * Fails fast with a message naming the context when the host does not implement
     * FragmentCreatedListener.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            fragmentListener = (FragmentCreatedListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement FragmentCreatedListener");
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_schedule, container, false);

        // A new dialog is built each time the view is created, bound to the current context.
        loadingDialog = new ProgressDialog(getContext());
        loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        loadingDialog.setMessage(getString(R.string.schedule_loading_text));

        loadFailureView = view.findViewById(R.id.load_failure_view);
        multiRouteView = view.findViewById(R.id.multi_route_view);
        scheduleWebView = view.findViewById(R.id.scheduleWebView);
        WebSettings settings = scheduleWebView.getSettings();
        // Wide viewport with overview mode fits the page to the screen width, and a scale of 0
        // leaves the initial zoom to the WebView. Pinch zoom works without on-screen controls.
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setJavaScriptEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        scheduleWebView.setInitialScale(0);
        scheduleWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                scheduleWebView.loadUrl("about: blank");
                // Errors that arrive with the count at 0 to 3 each bump it and reload the failing
                // URL. The fifth error in a row sees 4, which is over 3, and switches to the
                // failure view, so a page gets four retries after its first failure.
                if (retryCount > 3) {
                    showLoadFailure();
                } else {
                    retryCount++;
                    scheduleWebView.loadUrl(failingUrl);
                }
            }

            @TargetApi(Build.VERSION_CODES.O)
            @Override
            public boolean onRenderProcessGone(
                    WebView goneView,
                    RenderProcessGoneDetail detail) {

                // Both branches return true, which tells the system the app handled the loss so
                // its process is not killed. The dead WebView cannot be reused, so it is removed
                // from its parent and destroyed; didCrash being false means the system reclaimed
                // memory.
                if (!detail.didCrash()) {
                    Log.e("ScheduleFragment", "System killed the WebView rendering " +
                            "process to reclaim memory. Recreating...");

                    // Afterwards the field is null, so later loadSchedule calls return early; this
                    // code creates no replacement WebView.
                    if (scheduleWebView != null) {
                        ViewGroup layout = (ViewGroup) scheduleWebView.getParent();
                        layout.removeView(scheduleWebView);
                        scheduleWebView.destroy();
                        scheduleWebView = null;
                    }

                    return true; // The app continues executing.
                }

                Log.e("ScheduleFragment", "The WebView rendering process " +
                        "crashed!");

                // The crash branch also tells the user with a short toast.
                ViewGroup layout = (ViewGroup) scheduleWebView.getParent();
                layout.removeView(scheduleWebView);
                scheduleWebView.destroy();
                scheduleWebView = null;
                Toast.makeText(getContext(), "Something went wrong with rendering",
                        Toast.LENGTH_SHORT).show();

                return true;
            }

            /**
             * Tries the request over https before falling back to the original http request.
             */
            @Override
            @Deprecated
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // Only reached below API 21, since on newer versions the WebResourceRequest
                // overload handles interception. The https fetch blocks, which WebView allows
                // because it calls this off the UI thread. Any failure is swallowed, and super's
                // result lets the WebView load the request itself.
                if (url.startsWith("http://")) {
                    try {
                        url = url.replace("http://", "https://");
                        URLConnection connection = new URL(url).openConnection();
                        return new WebResourceResponse(
                                connection.getContentType(),
                                connection.getContentEncoding(),
                                connection.getInputStream()
                        );
                    } catch (Exception e) {
                    }
                }
                return super.shouldInterceptRequest(view, url);
            }

            /**
             * Tries the request over https before falling back to the original http request.
             */
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // The response reuses the https connection's content type and encoding, and the
                // WebView reads the body from its stream.
                String url = request.getUrl().toString();
                if (url.startsWith("http://")) {
                    try {
                        url = url.replace("http://", "https://");
                        URLConnection connection = new URL(url).openConnection();
                        return new WebResourceResponse(
                                connection.getContentType(),
                                connection.getContentEncoding(),
                                connection.getInputStream()
                        );
                    } catch (Exception e) {
                    }
                }
                return super.shouldInterceptRequest(view, request);
            }

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Errors of the page itself on API 23 and above go through the older overload, so
                // both share one retry count; a failed image or script leaves the page as it is.
                if (request.isForMainFrame()) {
                    onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
                }
            }
        });

        scheduleWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // The delayed reveal runs on the main looper and shows the WebView whether or not
                // the dialog was ever shown.
                if (newProgress == 100) {
                    // Once the webview is done loading display it to the user and dismiss the loading dialog
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            scheduleWebView.setVisibility(View.VISIBLE);
                            loadingDialog.dismiss();
                        }
                    }, 400);
                }
            }
        });
        if (fragmentListener != null) {
            fragmentListener.onFragmentCreated(this);
        }
        Log.d("ScheduleFragment", "Fragment created");
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("ScheduleFragment", "Destroying");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("ScheduleFragment", "Pausing");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("ScheduleFragment", "Resuming");
        //Adding to Firebase Analytics
        FirebaseAnalytics.getInstance(getContext()).setCurrentScreen(getActivity(),getClass().getSimpleName(),getClass().getSimpleName());
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("ScheduleFragment", "Starting");
    }

    public void showLoadFailure() {
        // Resets the count so the next load starts a fresh series of retries. The view changes are
        // posted to the main looper so that they run on the UI thread.
        retryCount = 0;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                scheduleWebView.setVisibility(View.GONE);
                scheduleWebView.loadUrl("about: blank");
                if (loadFailureView != null) {
                    loadFailureView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    public void loadSchedule(final Route route) {
        // Returns without effect when the WebView is gone, the route is null or it has no schedule
        // URL. The activity must be a MainActivity, because its transitManager is read directly.
        if (scheduleWebView != null) {
            if (route != null) {
                final URL url = route.getScheduleUrl();
                if (url == null) {
                    return;
                }
                Rider transitManager = ((MainActivity) getActivity()).transitManager;
                // With multiple routes the page is hidden and not loaded, leaving only the
                // multi-route view.
                if (transitManager != null && transitManager.hasMultipleRoutes()) {
                    scheduleWebView.setVisibility(View.GONE);
                    if (multiRouteView != null) {
                        multiRouteView.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (multiRouteView != null) {
                        multiRouteView.setVisibility(View.GONE);
                    }
                    if (loadFailureView != null) {
                        loadFailureView.setVisibility(View.GONE);
                    }
                    Log.d("ScheduleFragment", "Loading schedule");
                    // Posted to the main looper because WebView calls must run on the UI thread.
                    // The dialog and hidden WebView apply only when the fragment is user-visible;
                    // otherwise the page loads while the WebView keeps its current visibility.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (getUserVisibleHint()) {
                                loadingDialog.show();
                                scheduleWebView.setVisibility(View.GONE);
                            }
                            String url_str = url.toString();
                            if (url_str.startsWith("http://")) {
                                url_str = url_str.replace("http://", "https://");
                            }
                            scheduleWebView.loadUrl(url_str);
                        }
                    });

                }
            }
        }
    }

}
