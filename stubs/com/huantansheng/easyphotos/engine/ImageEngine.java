// Stand-in for EasyPhotos 3.0.x com.huantansheng.easyphotos.engine.ImageEngine (library not served
// here): the picture loader the album screens use. The stand-in has no album screens, so nothing
// calls a loader method and the interface declares none.
package com.huantansheng.easyphotos.engine;

public interface ImageEngine {
}
