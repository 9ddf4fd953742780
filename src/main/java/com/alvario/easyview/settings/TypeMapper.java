/*
 * Maps MIME types to file extensions and extensions to descriptions from one table read out of an
 * encoded app asset. Both lookups load the table lazily on first use and keep it for the instance.
 * readAsset turns the asset's byte pairs into characters, which are parsed with '\n' and '=' as
 * separators into the extension table and then copied into the description table.
 */
package com.alvario.easyview.settings;

import android.content.Context;

import com.alvario.ezlib.CharBuffer;
import com.alvario.ezlib.CommonUtils;
import com.alvario.ezlib.DecodeKeys;
import com.alvario.ezlib.ImageIndex;

import java.io.InputStream;

public class TypeMapper {
    /**
     * Both stay null until a load succeeds, so a failed read is retried on the next lookup.
     */
    private ImageIndex moExtensionTable;
    private ImageIndex moDescriptionTable;

    private void loadTypeTable(Context _oContext) {
        if (moExtensionTable != null && moDescriptionTable != null) {
            return;
        }
        moExtensionTable = null;
        moDescriptionTable = null;
        CharBuffer moBuffer = new CharBuffer();
        if (!readAsset(_oContext, "han/type.ezm", moBuffer)) {
            return;
        }
        String oValue
                = new String(moBuffer.chars, 0, moBuffer.length());
        moExtensionTable = new ImageIndex();
        moDescriptionTable = new ImageIndex();
        moExtensionTable.parse(oValue.getBytes(), (byte) '\n', (byte) '=');
        // The description table gets the extension table's pairs reversed, keyed by extension.
        for (int jj = 0; jj < moExtensionTable.size(); ++jj) {
            moDescriptionTable.put(
                    moExtensionTable.getValue(jj),
                    moExtensionTable.getKey(jj));
        }
    }

    /**
     * Each character is built from two decoded bytes, low byte first: decoded 0x41 and 0x00 give
     * 0x41 + 256 * 0x00 = 'A'. Reading stops when a read returns fewer than two bytes or after 16
     * * 1024 * 1024 characters. The buffer is cleared first; the result is true even when nothing
     * was read and false on any exception.
     */
    public static boolean readAsset(
            Context _oContext,
            String _oAssetName,
            CharBuffer _oBuffer
    ) {
        if (_oContext == null || _oBuffer == null) {
            return false;
        }

        InputStream moStream = null;
        try {
            try {
                // バッファをクリアし、ファイルから読み込む
                _oBuffer.clear();
                moStream = _oContext.getAssets().open(_oAssetName);
                byte[] mrMember = new byte[2];
                // 2バイトずつ復号して1文字にする
                for (int ii = 0;
                     ii < 16 * 1024 * 1024 && moStream.read(mrMember, 0, 2) >= 2;
                     ++ii) {
                    mrMember[0] = CommonUtils.decodeByte(mrMember[0], DecodeKeys.smLeft);
                    mrMember[1] = CommonUtils.decodeByte(mrMember[1], DecodeKeys.smRight);
                    _oBuffer.append((char) ((mrMember[0] & 0xff)
                            + 256 * (mrMember[1] & 0xff)));
                }
            } finally {
                if (moStream != null) {
                    moStream.close();
                }
            }
            return true; // 正常終了
        } catch (Exception e) {
            return false; // エラー発生時
        }
    }

    /**
     * Empty string for a null or empty type or when the table cannot be loaded.
     */
    public String getExtension(Context _oContext, String _oMimeType) {
        if (_oMimeType == null || _oMimeType.isEmpty()) {
            return "";
        }
        loadTypeTable(_oContext);
        if (moExtensionTable == null) {
            return "";
        }
        String oResult = moExtensionTable.get(_oMimeType);
        
        // if the type is not in the table, fall back by Office document family
        if (oResult.isEmpty()) {
            // Checked in this order, so a type ending in spreadsheetml.sheet gives ".xlsx".
            if (_oMimeType.contains(".presentation")) {
                oResult = ".pptx";
            } else if (_oMimeType.contains(".sheet")) {
                oResult = ".xlsx";
            } else if (_oMimeType.contains(".document")) {
                oResult = ".docx";
            }
        }
        
        return oResult;
    }

    /**
     * Empty string for a null or empty extension or an unloaded table.
     */
    public String getDescription(Context _oContext, String _oExtension) {
        if (_oExtension == null || _oExtension.isEmpty()) {
            return "";
        }
        loadTypeTable(_oContext);
        if (moDescriptionTable == null) {
            return "";
        }
        return moDescriptionTable.get(_oExtension);
    }
}
