/*
 * Marker subclass of RemoteException that adds no members.
 */
package de.blinkt.mashang6.api;

import android.os.RemoteException;

public class SecurityRemoteException extends RemoteException
{
    private static final long serialVersionUID = 1L;
}
