// Yer tutucu (stubs/): NeuroSky ThinkGear EEG başlığı, bir aygıt. Bu makinede başlık olmadığı için
// yalnızca bağlantı durumlarını kendisine verilen Handler'a what=1 mesajlarıyla (durum arg1'de) bildirir.
// Okumalar (2 sinyal kalitesi, 4 dikkat, 20 düşük pil, 131 TGEegPower) başlığın işidir:
// onları test ya da başlatma örneği aynı Handler üzerinden gönderir.
package com.neurosky.thinkgear;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;

public class TGDevice {
    // 0: boşta, 1: bağlanıyor, 2: bağlı, 3: bağlantı yok, 4: aygıt bulunamadı, 5: eşleştirme yapılmadı
    private int durum = 0;
    private final BluetoothAdapter adaptor;
    private final Handler handler;

    public TGDevice(BluetoothAdapter adaptor, Handler handler) {
        this.adaptor = adaptor;
        this.handler = handler;
    }

    public int getState() {
        return durum;
    }

    public void connect(boolean hamVeri) {
        durumBildir(1);
        if (!adaptor.isEnabled()) {
            durumBildir(4);
        } else if (adaptor.getBondedDevices().isEmpty()) {
            durumBildir(5);
        } else {
            durumBildir(2);
        }
    }

    // Veri akışını başlatır; okumaları başlığın kendisi gönderir.
    public void start() {
    }

    public void close() {
        durumBildir(3);
    }

    private void durumBildir(int yeniDurum) {
        durum = yeniDurum;
        handler.obtainMessage(1, yeniDurum, 0).sendToTarget();
    }
}
