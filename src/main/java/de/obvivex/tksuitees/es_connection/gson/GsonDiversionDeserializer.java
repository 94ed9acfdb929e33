package de.obvivex.tksuitees.es_connection.gson;

import android.util.Log;

import com.google.a.j;
import com.google.a.k;
import com.google.a.l;
import com.google.a.o;

import java.lang.reflect.Type;

public class GsonDiversionDeserializer implements k<GsonDiversions.Diversion> {
    private static final GsonDiversions GSON_DIVERSIONS = new GsonDiversions();
    private static final String TAG = "DiversionsDeserializer";

    @Override
    public GsonDiversions.Diversion deserialize(l json, Type typeOfT, j context) {
        Log.v(TAG, "deserialize(" + json + ", " + typeOfT + ")");
        final GsonDiversions.Diversion diversion = GSON_DIVERSIONS.new Diversion();
        final o jsonObject = json.k();
        // Only fields that are present and not null are taken over
        if (jsonObject.a("objectId") && !jsonObject.b("objectId").j())
            diversion.objectId = jsonObject.b("objectId").b();
        if (jsonObject.a("source") && !jsonObject.b("source").j())
            diversion.source = jsonObject.b("source").b();
        if (jsonObject.a("sourceCallGroupName") && !jsonObject.b("sourceCallGroupName").j())
            diversion.sourceCallGroupName = jsonObject.b("sourceCallGroupName").b();
        if (jsonObject.a("sourceUserUUID") && !jsonObject.b("sourceUserUUID").j())
            diversion.sourceUserUUID = jsonObject.b("sourceUserUUID").b();
        if (jsonObject.a("target") && !jsonObject.b("target").j())
            diversion.target = jsonObject.b("target").b();
        if (jsonObject.a("targetCallGroupName") && !jsonObject.b("targetCallGroupName").j())
            diversion.targetCallGroupName = jsonObject.b("targetCallGroupName").b();
        if (jsonObject.a("targetUserUUID") && !jsonObject.b("targetUserUUID").j())
            diversion.targetUserUUID = jsonObject.b("targetUserUUID").b();
        if (jsonObject.a("targetDescription") && !jsonObject.b("targetDescription").j())
            diversion.targetDescription = jsonObject.b("targetDescription").b();
        if (jsonObject.a("targetContactId") && !jsonObject.b("targetContactId").j())
            diversion.targetContactId = jsonObject.b("targetContactId").b();
        if (jsonObject.a("targetContactName") && !jsonObject.b("targetContactName").j())
            diversion.targetContactName = jsonObject.b("targetContactName").b();
        if (jsonObject.a("mode") && !jsonObject.b("mode").j())
            diversion.mode = jsonObject.b("mode").e();
        if (jsonObject.a("sourceExtension") && !jsonObject.b("sourceExtension").j())
            diversion.sourceExtension = jsonObject.b("sourceExtension").e();
        if (jsonObject.a("targetExtension") && !jsonObject.b("targetExtension").j())
            diversion.targetExtension = jsonObject.b("targetExtension").e();
        if (jsonObject.a("targetType") && !jsonObject.b("targetType").j())
            diversion.targetType = jsonObject.b("targetType").e();
        if (jsonObject.a("active") && !jsonObject.b("active").j()) {
            final l activeElement = jsonObject.b("active");
            // "active" may come as a number or as a boolean
            try {
                diversion.active = activeElement.e();
            } catch (NumberFormatException nfe1) {
                diversion.active = activeElement.f() ? 1 : 0;
            }
        }
        return diversion;
    }
}
