package com.brarivo.app.jbmplay.material;

import com.brarivo.app.jbmplay.mms.Material;

/**
 * 画像ファイルの情報。
 */
public class ImageMaterial extends Material<MaterialKey, ImageObject> {
    // Nothing to implement.
}
