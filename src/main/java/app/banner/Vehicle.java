package app.banner;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One live bus. Rider.refreshData fetches the buses of the shown routes with
 * GET <api_base_url>/vehicle/list?agencyID=<agency id>&routeIDs=<route ids joined by ','>
 * (AppUtils.buildApiUrl("vehicle", "list", ..), plus the saved passcode param). The server answers
 * {"success":true,"vehicles":[{"vehicleID":7,"name":"7","routeID":3,"lat":44.97,"lng":-93.23,
 * "bearing":90,"deviation":2,"statusAge":30,"secondsSinceUpdate":5,"capacity":40,"iconIndex":0}]}
 * or, for a refused passcode, {"success":false,"errormsg":"Incorrect passcode"}.
 * bearing: degrees 0-359; deviation: minutes late (negative: early, -9999: unknown); statusAge and
 * secondsSinceUpdate: seconds; capacity: percent full, -1 when unknown; iconIndex: agency bus icon
 * 0-7 (0 = default icon).
 */
public class Vehicle {

    private final int vehicleId;
    private String name;
    private int routeId;
    private LatLng position;
    private int bearing;
    private int deviation;
    private int statusAge;
    private int secondsSinceUpdate;
    private int capacity;
    private int iconIndex;

    private Vehicle(int vehicleId, String name, int routeId, LatLng position, int bearing, int deviation,
                    int statusAge, int secondsSinceUpdate, int capacity, int iconIndex) {
        this.vehicleId = vehicleId;
        this.name = name;
        this.routeId = routeId;
        this.position = position;
        this.bearing = bearing;
        this.deviation = deviation;
        this.statusAge = statusAge;
        this.secondsSinceUpdate = secondsSinceUpdate;
        this.capacity = capacity;
        this.iconIndex = iconIndex;
    }

    public static Vehicle parseVehicle(JSONObject object) throws JSONException {
        return new Vehicle(object.getInt("vehicleID"), object.getString("name"), object.getInt("routeID"),
                new LatLng(object.getDouble("lat"), object.getDouble("lng")), object.getInt("bearing"),
                object.getInt("deviation"), object.getInt("statusAge"), object.getInt("secondsSinceUpdate"),
                object.optInt("capacity", -1), object.optInt("iconIndex", 0));
    }

    /**
     * Parses the "vehicles" array of a vehicle/list reply.
     */
    public static List<Vehicle> parseList(JSONObject body) throws JSONException {
        JSONArray elements = body.getJSONArray("vehicles");
        List<Vehicle> buses = new ArrayList<>();
        for (int i = 0; i < elements.length(); i++) {
            buses.add(parseVehicle(elements.getJSONObject(i)));
        }
        return buses;
    }

    /**
     * Takes over the newer data of the same bus.
     */
    public void update(Vehicle bus) {
        name = bus.name;
        routeId = bus.routeId;
        position = bus.position;
        bearing = bus.bearing;
        deviation = bus.deviation;
        statusAge = bus.statusAge;
        secondsSinceUpdate = bus.secondsSinceUpdate;
        capacity = bus.capacity;
        iconIndex = bus.iconIndex;
    }

    public int getVehicleId() {
        return vehicleId;
    }

    public String getName() {
        return name;
    }

    public int getRouteId() {
        return routeId;
    }

    public LatLng getPosition() {
        return position;
    }

    public int getBearing() {
        return bearing;
    }

    public int getDeviation() {
        return deviation;
    }

    public int getStatusAge() {
        return statusAge;
    }

    public int getSecondsSinceUpdate() {
        return secondsSinceUpdate;
    }

    public boolean hasCapacity() {
        return capacity >= 0;
    }

    public int getCapacity() {
        return capacity;
    }

    public int getIconIndex() {
        return iconIndex;
    }
}
