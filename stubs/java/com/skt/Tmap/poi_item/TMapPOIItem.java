// Stand-in for com.skt.Tmap's TMapPOIItem: a point of interest passed to map click listeners. The
// stand-in map shows no points of interest, so the lists it passes are empty.
package com.skt.Tmap.poi_item;

public class TMapPOIItem {
}
