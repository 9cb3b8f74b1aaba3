/*
 * Handles WebView TLS errors in two ways. onReceivedSslErrorUserChoose asks the user through a
 * dialog whether to continue, while onReceivedSslError decides automatically by comparing the
 * server certificate's SHA-256 fingerprint with a fixed value in checkMySSLCNCert. Either way the
 * SslErrorHandler receives proceed or cancel, which lets the WebView finish or drop the load.
 */
package com.util;

import android.content.Context;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import com.priledor.CustomAlertDialog;
import com.model.Defines;
import com.lorrazo.hkep.R;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

public class SSLUtil {
    public static void onReceivedSslErrorUserChoose(final Context mContext, final WebView webview, final SslErrorHandler mHandler, SslError error) {
        // The handler stays pending until one of the two buttons is tapped. The error argument is
        // not consulted, so every error kind gets the same prompt.
        final CustomAlertDialog customAlertDialog = new CustomAlertDialog(mContext, R.layout.view_custom_alterdialog_notitle);
        customAlertDialog.setContent(R.id.textview_content, mContext.getResources().getString(R.string.ssl_certificate_validation_failed));
        // Both buttons are wired with setPositiveButton and told apart only by view id:
        // textview_cancel cancels the load and textview_confirm proceeds.
        customAlertDialog.setPositiveButton(R.id.textview_cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mHandler.cancel();
                customAlertDialog.disMiss();
            }
        });
        customAlertDialog.setPositiveButton(R.id.textview_confirm, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mHandler.proceed();
                customAlertDialog.disMiss();
            }
        });
        // The dialog is added to the shared Defines.customAlertDialogs list before it is shown, so
        // other code holding that list can reach it.
        Defines.customAlertDialogs.add(customAlertDialog);
        customAlertDialog.showDialog();
    }

    public static void onReceivedSslError(WebView webview, SslErrorHandler mHandler, SslError error) {
        final SslCertificate certificate = error.getCertificate();
        // Only these five primary error kinds are handled; for any other value, neither proceed
        // nor cancel is called here.
        switch (error.getPrimaryError()) {
            case SslError.SSL_EXPIRED:
            case SslError.SSL_DATE_INVALID:
            case SslError.SSL_IDMISMATCH:
            case SslError.SSL_INVALID:
            case SslError.SSL_UNTRUSTED:
                // A certificate is accepted despite the error only when its fingerprint exactly
                // matches the pinned one.
                if (checkMySSLCNCert(certificate)) {
                    mHandler.proceed();
                } else {
                    mHandler.cancel();
                }
                break;
        }
    }

    public static boolean checkMySSLCNCert(SslCertificate certificate) {
        // 预置证书的 SHA-256 指纹
        byte[] sys_sslcnCert = new byte[]{
                (byte) 0x3C, (byte) 0xDB, (byte) 0x2C, (byte) 0xD5, (byte) 0x73, (byte) 0x91, (byte) 0xE1, (byte) 0xE4,
                (byte) 0x3D, (byte) 0x69, (byte) 0x75, (byte) 0x9D, (byte) 0x7B, (byte) 0x62, (byte) 0xA9, (byte) 0x47,
                (byte) 0xE2, (byte) 0x3A, (byte) 0x93, (byte) 0x46, (byte) 0x37, (byte) 0xAC, (byte) 0x8C, (byte) 0x4A,
                (byte) 0x94, (byte) 0x40, (byte) 0x86, (byte) 0xC8, (byte) 0xD3, (byte) 0x22, (byte) 0xE9, (byte) 0x0C
        };

        // saveState stores the certificate's DER bytes under "x509-certificate"; if that entry is
        // absent, the method returns false.
        Bundle bundle = SslCertificate.saveState(certificate);
        byte[] mycrt = bundle.getByteArray("x509-certificate");
        X509Certificate x509Certificate = null;
        if (mycrt != null) {
            try {
                CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
                x509Certificate = (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(mycrt));
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                // The digest covers the whole encoded certificate, not just its public key. A
                // reissued certificate with the same key therefore produces a different 32-byte
                // value and fails the check.
                byte[] digest = md.digest(x509Certificate.getEncoded());

                return Arrays.equals(digest, sys_sslcnCert);
            } catch (Exception e) {
                return false;
            }

        }
        return false;
    }
}
