// Yerine geçen (stubs/): pl.charmas ReactiveLocationProvider. Android'in LocationManager GPS
// güncellemelerini, isteğin aralığı ve en küçük yer değiştirmesiyle bir rx.Observable olarak verir;
// abonelik bırakılınca güncellemeler kaldırılır.
package pl.charmas.android.reactivelocation;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.location.LocationRequest;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action0;
import rx.subscriptions.Subscriptions;

public class ReactiveLocationProvider {
    private final Context context;

    public ReactiveLocationProvider(Context context) {
        this.context = context;
    }

    public Observable<Location> getUpdatedLocation(final LocationRequest istek) {
        return Observable.create(new Observable.OnSubscribe<Location>() {
            @Override
            public void call(final Subscriber<? super Location> abone) {
                final LocationManager konumYoneticisi = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                final LocationListener dinleyici = new LocationListener() {
                    @Override
                    public void onLocationChanged(Location konum) {
                        abone.onNext(konum);
                    }
                };
                abone.add(Subscriptions.create(new Action0() {
                    @Override
                    public void call() {
                        konumYoneticisi.removeUpdates(dinleyici);
                    }
                }));
                // Only interval and smallest displacement are used; priority, fastest interval and
                // update count are dropped, whereas the library passes the whole request to the
                // Play services fused provider.
                konumYoneticisi.requestLocationUpdates(LocationManager.GPS_PROVIDER, istek.getInterval(),
                        istek.getSmallestDisplacement(), dinleyici, Looper.getMainLooper());
            }
        });
    }
}
