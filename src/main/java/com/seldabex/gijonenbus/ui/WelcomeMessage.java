/*
 * Decides at startup whether to greet the user with a one-off dialog, by comparing the version
 * code last stored in the preferences with the installed package's versionCode.
 * getVersionSituation saves the current code before classifying, so each message appears once per
 * install or upgrade; a later launch with the same code yields OLD_VERSION and no dialog. Example:
 * stored 40 and installed 41 gives NEW_VERSION; the next launch finds 41 stored and shows nothing.
 */
package com.seldabex.gijonenbus.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import com.seldabex.gijonenbus.GijonEnBusPreferences;

public class WelcomeMessage
{
	private enum VersionSituation
	{
		NEW_USER,
		NEW_VERSION,
		OLD_VERSION
	}
	
	private static String NEW_USER_MESSAGE = "¡Bienvenido a Gijón en Bus! Espero que la aplicación te sea útil.\n\nSi tienes cualquier problema, no dudes en ponerte en contacto a través de la opción de menú \"Enviar mensaje\".\n";
	private static String NEW_VERSION_MESSAGE = "¡Bienvenido a la versión 4.0.8 de Gijón en Bus!\n\nCambios con respecto a la versión 4.0.7:\n\n- Ahora se muestra la ruta de los próximos autobuses de una parada al mostrar su información en el mapa.\n\n- Arreglados errores que hacían que se cerrase la aplicación.\n\nCambios con respecto a la versión 4.0.6:\n\n- La página del ayuntamiento ha vuelto a funcionar y se vuelve a utilizar la página oficial. Por favor, escribe soporte@correo.example si deja de funcionar.\n\n";

	Context mContext;
	
	public WelcomeMessage(Context context)
	{
		mContext = context;
	}
	
	public void showWelcomeMessage()
	{
		switch (getVersionSituation())
		{
			case NEW_USER :
				showDialog(NEW_USER_MESSAGE);
				break;
			case NEW_VERSION :
				showDialog(NEW_VERSION_MESSAGE);
				break;
			default :
				break;
		}
	}
	
	private void showDialog(String message)
	{
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage(message);
        // Not cancelable, so back or an outside tap cannot dismiss it; only the button closes it.
        builder.setCancelable(false);
        builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() 
        {
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.dismiss();
			}
        });
        AlertDialog alert = builder.create();
        alert.show();
	}
	
	private VersionSituation getVersionSituation()
	{
		GijonEnBusPreferences gijonEnBusPreferences = new GijonEnBusPreferences(mContext);
		int previousVersionCode = gijonEnBusPreferences.getLastVersionCodeShown();
		// Get current version code
		try
		{
			int currentVersionCode = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
			gijonEnBusPreferences.saveLastVersionCodeShown(currentVersionCode);
			// A stored value of -1 is treated as a first run.
			if (previousVersionCode == -1)
			{
				return VersionSituation.NEW_USER;
			}
			else if (previousVersionCode < currentVersionCode)
			{
				return VersionSituation.NEW_VERSION;
			}
			else
			{
				return VersionSituation.OLD_VERSION;
			}
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// If the package info cannot be read, nothing is saved and the new-user greeting is
			// shown, so it can appear again on the next launch.
			return VersionSituation.NEW_USER;
		}
	}
}
