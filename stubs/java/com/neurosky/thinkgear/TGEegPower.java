// Yer tutucu (stubs/): NeuroSky ThinkGear'ın dalga yoğunluğu okuması (what=131 mesajının nesnesi).
package com.neurosky.thinkgear;

public class TGEegPower {
}
