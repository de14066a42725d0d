// Stands in for the Google Maps renderer of Play services (host stand-in, Robolectric shadow): getMapAsync hands
// over one GoogleMap per fragment whose delegate keeps markers, polylines, camera and listeners in memory.
package com.rensatix.android.shadows;

import android.os.Handler;
import android.os.IInterface;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zze;
import com.google.android.gms.internal.maps.zzt;
import com.google.android.gms.internal.maps.zzz;
import com.google.android.gms.maps.*;
import com.google.android.gms.maps.internal.*;
import com.google.android.gms.maps.internal.zzc;
import com.google.android.gms.maps.internal.zzh;
import com.google.android.gms.maps.internal.zzn;
import com.google.android.gms.maps.model.*;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.lang.reflect.*;
import java.util.*;

/**
 * Nothing is drawn and no Play services map is loaded: the GoogleMap is backed by in-memory
 * proxies, and its camera starts at 0,0 with zoom 2. A real map renders tiles and derives the
 * visible region from its view, which here is always the whole world.
 */
@Implements(SupportMapFragment.class)
public class ShadowSupportMapFragment {
    private static final Map<GoogleMap, Node> MAPS = Collections.synchronizedMap(new WeakHashMap<>());
    private GoogleMap map;

    @Implementation
    public void getMapAsync(OnMapReadyCallback callback) {
        if (map == null) {
            // Camera updates and bitmap descriptors are kept as {method, arguments} and read back by the map.
            CameraUpdateFactory.zza(factory(ICameraUpdateFactoryDelegate.class));
            BitmapDescriptorFactory.zza(factory(zze.class));
            Node node = new Node(IGoogleMapDelegate.class, null, null);
            node.values.put("CameraPosition", new CameraPosition(new LatLng(0, 0), 2, 0, 0));
            map = new GoogleMap((IGoogleMapDelegate) node.proxy);
            MAPS.put(map, node);
        }
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    /** The map this fragment handed out (null before getMapAsync). */
    public static GoogleMap mapOf(SupportMapFragment fragment) {
        return ((ShadowSupportMapFragment) Shadow.extract(fragment)).map;
    }

    /** The live markers (read them with getTitle, getSnippet, getPosition, getRotation, isVisible ...). */
    public static List<Marker> markers(GoogleMap map) {
        List<Marker> out = new ArrayList<>();
        for (Object p : MAPS.get(map).children("addMarker")) out.add(new Marker((zzt) p));
        return out;
    }

    /** The live polylines (getPoints, getColor, getWidth ...). */
    public static List<Polyline> polylines(GoogleMap map) {
        List<Polyline> out = new ArrayList<>();
        for (Object p : MAPS.get(map).children("addPolyline")) out.add(new Polyline((zzz) p));
        return out;
    }

    /** What the app made the marker's icon from: {BitmapDescriptorFactory method, its arguments}, or null. */
    public static Object[] icon(GoogleMap map, Marker marker) {
        for (Object p : MAPS.get(map).children("addMarker")) {
            Object icon = ((Node) Proxy.getInvocationHandler(p)).values.get("Icon");
            if (new Marker((zzt) p).equals(marker) && icon != null) return (Object[]) ObjectWrapper.unwrap((IObjectWrapper) icon);
        }
        return null;
    }

    /** The open info window's view, made by the map's InfoWindowAdapter (null when none is open). */
    public static View infoWindow(GoogleMap map) {
        return (View) MAPS.get(map).values.get("InfoWindow");
    }

    /** A tap on a marker: its click listener runs; unless that consumes it, the info window opens. */
    public static void clickMarker(GoogleMap map, Marker marker) throws Exception {
        Node node = MAPS.get(map);
        for (Object p : node.children("addMarker")) {
            zzar listener = (zzar) node.values.get("OnMarkerClickListener");
            if (new Marker((zzt) p).equals(marker) && (listener == null || !listener.zza((zzt) p))) ((zzt) p).showInfoWindow();
        }
    }

    private static <T> T factory(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (self, m, a) ->
                m.getDeclaringClass() == Object.class ? objectMethod(self, m, a) : ObjectWrapper.wrap(new Object[]{m.getName(), a})));
    }

    private static Object objectMethod(Object self, Method m, Object[] a) {
        if (m.getName().equals("equals")) return self == a[0];
        return m.getName().equals("hashCode") ? (Object) System.identityHashCode(self) : "stand-in " + m.getDeclaringClass();
    }

    interface Remote { void run() throws Exception; }

    private static void post(Remote r) {
        new Handler(Looper.getMainLooper()).post(() -> {
            try { r.run(); } catch (Exception e) { throw new RuntimeException(e); }
        });
    }

    /** One delegate (map, marker, polyline, UiSettings, Projection): setX stores X, getX/isX reads it. */
    static final class Node implements InvocationHandler {
        final Map<String, Object> values = Collections.synchronizedMap(new HashMap<>());
        final Map<String, List<Object>> children = new HashMap<>();
        final Node parent;
        final String list;
        final Object proxy;

        Node(Class<?> type, Node parent, String list) {
            this.parent = parent;
            this.list = list;
            this.proxy = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, this);
        }

        synchronized List<Object> children(String kind) {
            return new ArrayList<>(children.getOrDefault(kind, Collections.emptyList()));
        }

        @Override
        public Object invoke(Object self, Method m, Object[] a) throws Exception {
            String n = m.getName();
            int args = a == null ? 0 : a.length;
            Class<?> r = m.getReturnType();
            if (m.getDeclaringClass() == Object.class) return objectMethod(self, m, a);
            if (n.startsWith("add") && args == 1) {
                // addMarker(MarkerOptions) -> zzt, addPolyline(PolylineOptions) -> zzz ..., seeded from the options' getters
                Node child = new Node(r, this, n);
                for (Method g : r.getMethods()) {
                    String key = property(g);
                    try { if (key != null) child.values.put(key, a[0].getClass().getMethod(g.getName()).invoke(a[0])); } catch (NoSuchMethodException ignored) { }
                }
                if (a[0] instanceof MarkerOptions && ((MarkerOptions) a[0]).getIcon() != null) child.values.put("Icon", ((MarkerOptions) a[0]).getIcon().zzb());
                synchronized (this) { children.computeIfAbsent(n, k -> new ArrayList<>()).add(child.proxy); }
                return child.proxy;
            }
            switch (n) {
                case "zzj": case "zzb": return args == 1 ? self == a[0] : (Object) System.identityHashCode(self); // equals, hashCode
                case "getId": return list + System.identityHashCode(self);
                case "zzg": values.put("Icon", a[0]); return null; // Marker.setIcon
                case "remove": hideInfoWindow(self); synchronized (parent) { parent.children.get(list).remove(self); } return null;
                case "showInfoWindow":
                    zzh adapter = (zzh) parent.values.get("InfoWindowAdapter");
                    Object view = adapter == null ? null : ObjectWrapper.unwrap(adapter.zzh((zzt) self)); // getInfoWindow
                    if (view == null && adapter != null) view = ObjectWrapper.unwrap(adapter.zzi((zzt) self)); // getInfoContents
                    parent.values.put("InfoWindowMarker", self);
                    parent.values.put("InfoWindow", view);
                    return null;
                case "hideInfoWindow": hideInfoWindow(self); return null;
                case "isInfoWindowShown": return parent.values.get("InfoWindowMarker") == self;
                case "getVisibleRegion": // the whole world, so that every clustered marker is drawn
                    LatLngBounds world = new LatLngBounds(new LatLng(-85, -180), new LatLng(85, 180));
                    return new VisibleRegion(world.southwest, new LatLng(-85, 180), new LatLng(85, -180), world.northeast, world);
                case "moveCamera": case "animateCamera": case "animateCameraWithCallback": case "animateCameraWithDurationAndCallback":
                    values.put("CameraPosition", move((CameraPosition) values.get("CameraPosition"), (Object[]) ObjectWrapper.unwrap((IObjectWrapper) a[0])));
                    // Animations end at once: onFinish is posted right away and onCancel is never
                    // called, while a real map runs the animation first and can cancel it.
                    if (a[args - 1] instanceof zzc) post(((zzc) a[args - 1])::onFinish);
                    zzn idle = (zzn) values.get("OnCameraIdleListener");
                    if (idle != null) post(idle::onCameraIdle);
                    return null;
            }
            if (n.startsWith("set") && args > 0) {
                values.put(n.substring(3), args == 1 ? a[0] : a);
                // Boolean setters such as setMapStyle always report success here, while a real map
                // can return false, for example for a style it cannot parse.
                return r == boolean.class ? true : null;
            }
            String key = property(m);
            if (key != null && values.containsKey(key)) return values.get(key);
            if (key != null && IInterface.class.isAssignableFrom(r)) { // getUiSettings, getProjection
                Node child = new Node(r, this, key);
                values.put(key, child.proxy);
                return child.proxy;
            }
            if (r == IObjectWrapper.class) return ObjectWrapper.wrap(null);
            return r.isPrimitive() && r != void.class ? Array.get(Array.newInstance(r, 1), 0) : null;
        }

        private void hideInfoWindow(Object marker) {
            if (parent.values.get("InfoWindowMarker") != marker) return;
            parent.values.remove("InfoWindowMarker");
            parent.values.remove("InfoWindow");
        }

        static String property(Method g) {
            String n = g.getName();
            if (g.getParameterCount() != 0 || g.getReturnType() == void.class) return null;
            if (n.startsWith("get") && n.length() > 3) return n.substring(3);
            return n.startsWith("is") && n.length() > 2 ? n.substring(2) : null;
        }

        /** Applies a CameraUpdateFactory {method, arguments} to the camera. */
        static CameraPosition move(CameraPosition c, Object[] update) {
            Object[] a = (Object[]) update[1];
            LatLng target = c.target;
            float zoom = c.zoom;
            // Only newLatLngZoom and newLatLngBounds move the camera; newLatLng, zoomTo,
            // newCameraPosition and other updates leave it unchanged here, unlike a real map.
            if (update[0].equals("newLatLngZoom")) {
                target = (LatLng) a[0];
                zoom = (float) a[1];
            } else if (update[0].equals("newLatLngBounds")) {
                LatLngBounds b = (LatLngBounds) a[0];
                double span = Math.max(b.northeast.latitude - b.southwest.latitude, (b.northeast.longitude - b.southwest.longitude + 360) % 360);
                target = b.getCenter();
                // Zoom is log2 of 360 over the larger span, so a 10-degree box gives about 5.17;
                // padding and the view's size, which a real map uses, play no part.
                zoom = (float) (Math.log(360 / Math.max(span, 1e-6)) / Math.log(2));
            }
            return new CameraPosition(target, Math.max(2, Math.min(21, zoom)), c.tilt, c.bearing);
        }
    }
}
