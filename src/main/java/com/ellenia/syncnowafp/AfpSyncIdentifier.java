package com.ellenia.syncnowafp;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Identifies content from a real-time audio source.
 *
 * @see AfpSyncIdentifierListener
 * @see AudioSetting
 * @see IdentificationLatency
 */
public class AfpSyncIdentifier
{
    /**
     * Returns the version of the SDK
     */
    public static String GetVersion()
    {
        // Native call; the same value is stored as sdk_revision in every SystemInformation.
        return AfpSyncIdentifierNative.GetVersion();
    }

    /**
     * Constructs an AfpSyncIdentifier with the specified AfpSyncIdentifierListener
     *
     * @param android_context Android context
     * @param authorization_code Authorization code for the product
     * @param identification_latency Identification latency requested by the app
     * @param listener A callback interface to receive notifications from this AfpSyncIdentifier
     * @param configuration_path Path to the configuration file
     */
    public AfpSyncIdentifier(Object android_context, String authorization_code, IdentificationLatency identification_latency, AfpSyncIdentifierListener listener, String configuration_path)
    {
        // The context is checked before the listener, so a null context fails with "context is
        // null" even when the listener is also null.
        system_information = SystemInformation.getSystemInformation(android_context);
        System.out.println("System_Information: " + system_information);

        // A single thread runs all remote server requests one after another.
        executor = Executors.newSingleThreadExecutor();
        if (null == listener)
        {
            throw new NullPointerException("listener == null");
        }

        // The reply proxy starts empty because the native interface needs the observer proxy,
        // which needs the responder. responder must be assigned once native_interface exists, as
        // done below.
        RemoteIdentificationReplyResponderProxy remote_identification_reply_responder = new RemoteIdentificationReplyResponderProxy();

        remote_observer_proxy = new RemoteObserverProxy(remote_identification_reply_responder, system_information);
        native_interface = new AfpSyncIdentifierNative(system_information.toString(), authorization_code, identification_latency, listener, remote_observer_proxy, configuration_path);

        // The demographics flag comes from the native side and so can only be read after
        // native_interface is built.
        remote_observer_proxy.enableDemographics(native_interface.getDemographicsEnabled());

        remote_identification_reply_responder.responder = native_interface;
    }

    /**
     * Constructs an AfpSyncIdentifier with the specified AfpSyncIdentifierListener
     *
     * @param android_context Android context
     * @param authorization_code Authorization code for the product
     * @param identification_latency Identification latency requested by the app
     * @param listener A callback interface to receive notifications from this AfpSyncIdentifier
     */
    public AfpSyncIdentifier(Object android_context, String authorization_code, IdentificationLatency identification_latency, AfpSyncIdentifierListener listener)
    {
        // A null configuration path is passed on to the native interface.
        this(android_context, authorization_code, identification_latency, listener, null);
    }


    /**
     * Sets the AudioSetting used by this AfpSyncIdentifier.
     * @param audio_setting New audio setting
     *
     * @see AudioSetting
     */
    public void setAudio(AudioSetting audio_setting)
    {
        native_interface.setAudio(audio_setting);
    }

    /**
     * Returns the AudioSetting used by this AfpSyncIdentifier.
     */
    public AudioSetting getAudio()
    {
        return native_interface.getAudio();
    }

    /**
     * Returns the IdentificationLatency used by this AfpSyncIdentifier.
     */
    public IdentificationLatency getLatency()
    {
        return native_interface.getLatency();
    }

    /**
     * Adds an asset for local audio identifier
     *
     * @param asset_id Asset name
     * @param comment Additional information that is passed with the asset_id
     * @param bin_file Binary content buffer
     *
     */
    public void localIngest(String asset_id, byte[] bin_file, String comment)
    {
        native_interface.localIngest(asset_id, bin_file, comment);
    }

    /**
     * Initializes local audio identification.
     *
     */
    public void startLocalIndexing()
    {
        native_interface.startLocalIndexing();
    }

    /**
     * Waits until the local identification is ready.
     *
     * @param time_out_ms timeout in milliseconds
     *
     * @return true when ready or false in the case of timeout.
     *
     */
    public boolean waitForLocalIndexReady(int time_out_ms)
    {
        return native_interface.waitForLocalIndexReady(time_out_ms);
    }

    /**
     * Pushes audio data into the identifier.
     *
     * @param buf Data buffer
     *
     */
    public void process(byte[] buf)
    {
        native_interface.process(buf);
    }

    /**
     * Sets the output file name for the audio recorder.
     *
     * @param file_name Name of the output audio recorder file
     *
     * @return true on success.
     *
     */

    public boolean setRecorderFilename(String file_name)
    {
        return native_interface.setRecorderFilename(file_name);
    }

    /**
     * Starts the local audio identifier capture.
     *
     */
    public void startLocalIdentification()
    {
        native_interface.startLocalIdentification();
    }

    /**
     * Stops the local audio identifier capture.
     *
     */
    public void stopLocalIdentification()
    {
        native_interface.stopLocalIdentification();
    }

    /**
     * Starts the remote audio identification
     */
    public void startRemoteIdentification()
    {
        // Host, credentials and tenant (the remote user name) are copied into the proxy only here.
        // Setter calls made after starting take effect only at the next start.
        remote_observer_proxy.setHostName(native_interface.getCurrentRemoteHostName());
        remote_observer_proxy.setCredentials(native_interface.getCurrentRemoteCredentials());
        remote_observer_proxy.setTenantName(native_interface.getCurrentRemoteUserName());

        native_interface.startRemoteIdentification();
    }

    public String getSyncNowServerAddress()
    {
        return native_interface.getCurrentRemoteHostName();
    }


    /**
     * Sets user defined remote server address
     * @param server_address New server address
     */
    public void setSyncNowServerAddress(String server_address)
    {
        native_interface.setCurrentRemoteHostName(server_address);
    }


    /**
     * Sets user defined remote identification server user name
     *
     * @param user_name The username for the SyncNow server
     */
    public void setSyncNowServerUserName(String user_name)
    {
        native_interface.setCurrentRemoteUserName(user_name);
    }

    /**
     * Returns the SyncNow username for the Identification Server
     */
    public String getSyncNowServerUserName()
    {
        return native_interface.getCurrentRemoteUserName();
    }

    /**
     * Sets user defined remote identification server password
     *
     * @param user_pass User SyncNow password
     */
    public void setSyncNowServerPassword(String user_pass)
    {
        native_interface.setCurrentRemotePassword(user_pass);
    }

    /**
     * Stops the remote audio identification.
     */
    public void stopRemoteIdentification()
    {
        native_interface.stopRemoteIdentification();
    }

    /**
     * Sets the remote detection interval duty
     */
    public void setDetectionIntervalDuty(long detection_duty_ms)
    {
        native_interface.setDetectionIntervalDuty(detection_duty_ms);
    }

    /**
     * Start a single shot remote identification.
     */
    public void startRemoteSingleShotIdentification()
    {
        // The same copy as in startRemoteIdentification, so a single shot also uses the server
        // settings current at this call.
        remote_observer_proxy.setHostName(native_interface.getCurrentRemoteHostName());
        remote_observer_proxy.setCredentials(native_interface.getCurrentRemoteCredentials());
        remote_observer_proxy.setTenantName(native_interface.getCurrentRemoteUserName());

        native_interface.startRemoteSingleShotIdentification();
    }

    /**
     * Resets the input stream of the identifier.
     */
    public void flush()
    {
        // flush only resets the native input stream and leaves the configured settings unchanged.
        native_interface.resetInputStream();
    }

    /**
     * Releases allocated native resources.
     */
    public void dispose()
    {
        // shutdown lets already submitted requests finish but does not wait for them, and native
        // resources are released right after.
        executor.shutdown();
        native_interface.dispose();
    }

    /**
     * Gathers device details through reflection so that the SDK also loads where no Android
     * classes exist. On a plain JVM the Java system properties are used instead.
     */
    protected static class SystemInformation
    {
        private static String mac_address()
        {
            byte[] mac_address;
            try
            {
                for (NetworkInterface intf: Collections.list(NetworkInterface.getNetworkInterfaces()))
                {
                    // The first non-loopback interface that is up and has a six-byte hardware
                    // address (a tunnel or VPN has none) is used. If there is none, or enumeration
                    // throws SocketException, the result is all zeros.
                    if (!intf.isLoopback() && intf.isUp())
                    {
                        mac_address = intf.getHardwareAddress();
                        if (null == mac_address || mac_address.length < 6)
                        {
                            continue;
                        }
                        // %02X on a byte prints its unsigned value, so (byte)-1 becomes "FF" and
                        // each part is two characters.
                        return String.format("%02X-%02X-%02X-%02X-%02X-%02X", mac_address[0], mac_address[1], mac_address[2], mac_address[3], mac_address[4], mac_address[5]);
                    }
                }
            }
            catch (SocketException ex) {}
            return "00-00-00-00-00-00";
        }

        private static String device_name_android() throws Exception
        {
            Class<?> build_class = Class.forName("android.os.Build");

            // Field.get ignores its argument for static fields. The result looks like "BRAND
            // MODEL-HARDWARE".
            return build_class.getField("BRAND").get(String.class) + " " + // brand
                    build_class.getField("MODEL").get(String.class) + "-" + // model
                    build_class.getField("HARDWARE").get(String.class); // hardware
        }

        private static String os_version_android() throws Exception
        {
            Class<?> version_class = Class.forName("android.os.Build$VERSION");
            Class<?> build_class = Class.forName("android.os.Build");

            // The result is "RELEASE-ID".
            return version_class.getField("RELEASE").get(String.class) + "-" +
                    build_class.getField("ID").get(String.class);

        }

        private static String architecture_android() throws Exception
        {
            Class<?> build_class = Class.forName("android.os.Build");
            Field cpu_abi = build_class.getDeclaredField("CPU_ABI");// architecture

            return (String)cpu_abi.get(String.class);
        }

        /**
         * Builds the uuid as the Android ID, a dash, and the MD5 of the package name as 32
         * lowercase hex characters. The uuid therefore depends only on the device ID and the
         * package.
         */
        private static String app_uuid_android(Object android_context) throws Exception
        {
            Class<?> android_context_class = Class.forName("android.content.Context");

            Method get_content_resolver = android_context_class.getMethod("getContentResolver");

            Object content_resolver = get_content_resolver.invoke(android_context);

            Class<?> android_content_resolver_class = Class.forName("android.content.ContentResolver");
            Class<?> android_secure_settings_class = Class.forName("android.provider.Settings$Secure");

            Method get_string = android_secure_settings_class.getMethod("getString", new Class<?>[] {android_content_resolver_class, String.class});

            Field android_id_field = android_secure_settings_class.getField("ANDROID_ID");
            String android_ID = (String)get_string.invoke(null, content_resolver, android_id_field.get(String.class));

            Method get_package_name = android_context_class.getMethod("getPackageName");
            String package_name = (String)get_package_name.invoke(android_context);

            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] package_digest = md.digest(package_name.getBytes("UTF-8"));

            StringBuilder sb = new StringBuilder();
            for (byte b : package_digest)
            {
                // %02x on a negative byte adds 256, so (byte)-1 gives "ff" and every byte yields
                // exactly two characters.
                sb.append(String.format("%02x", b));
            }
            return String.format("%s-%s", android_ID, sb.toString());
        }

        static SystemInformation getSystemInformation(Object android_context) throws NullPointerException, IllegalArgumentException
        {
            try
            {
                if (null == android_context)
                {
                    throw new NullPointerException("context is null");
                }

                // Only this lookup can reach the ClassNotFoundException handler. Lookups inside
                // the helpers are wrapped as IllegalArgumentException instead.
                Class<?> android_context_class = Class.forName("android.content.Context");

                if (true == android_context_class.isInstance(android_context))
                {
                    try
                    {

                        return new SystemInformation("Android",
                                app_uuid_android(android_context),
                                architecture_android(),
                                os_version_android(),
                                device_name_android());
                    }
                    catch(Exception ex)
                    {
                        // Any reflection or digest failure ends up here, and the original
                        // exception is not attached.
                        throw new IllegalArgumentException("Could not generate uuid from context");
                    }
                }
                else
                {
                    throw new IllegalArgumentException("context is not of type android.content.Context");
                }
            }
            catch(ClassNotFoundException cnfe)
            {
                // This is the non-Android path. A null context has already thrown
                // NullPointerException before this point.
                return new SystemInformation("Java",
                        mac_address(),
                        System.getProperty("os.arch"),
                        System.getProperty("os.name"),
                        System.getProperty("java.vendor") + " " + System.getProperty("java.vm.name") + "-" + System.getProperty("java.version"));
            }
        }

        /**
         * Holds "Android" or "Java" and is not part of toString.
         */
        public final String device_id;


        public final String architecture;
        public final String os_version;
        public final String device_name;
        public final String sdk_revision;
        public final String uuid;

        public SystemInformation(String device_id, String uuid, String architecture, String os_version, String device_name)
        {
            this.device_id = device_id;
            this.architecture = architecture;
            this.os_version = os_version;
            this.device_name = device_name;
            this.uuid = uuid;
            this.sdk_revision = AfpSyncIdentifier.GetVersion();
        }

        public String toString()
        {
            // This JSON string is what the native constructor receives as system information.
            return String.format("{\"machinename\":\"%s\", \"osversion\":\"%s\", \"architecture\":\"%s\", \"revision\":\"%s\", \"UUID\":\"%s\"}",
                    device_name, os_version, architecture, sdk_revision, uuid);
        }

    }

    /**
     * Forwards replies to the native interface. It is needed because responder can only be set
     * after the native interface is built.
     */
    private class RemoteIdentificationReplyResponderProxy implements RemoteIdentificationReplyResponder
    {
        public RemoteIdentificationReplyResponder responder;

        public void onRemoteIdentificationReplyError(long request_id, String error)
        {
            responder.onRemoteIdentificationReplyError(request_id, error);
        }

        public void onRemoteIdentificationReply(long request_id, String reply)
        {
            responder.onRemoteIdentificationReply(request_id, reply);
        }

    }

    /**
     * Fields start empty and are filled only by the start calls, so a request that arrives earlier
     * would use empty host, credentials and tenant.
     */
    private class RemoteObserverProxy implements RemoteObserver
    {
        private boolean enable_demographics = false;
        private String hostname = "";
        private String credentials = "";
        private String tenantName = "";

        private final RemoteIdentificationReplyResponder responder;
        private final SystemInformation system_information;

        RemoteObserverProxy(RemoteIdentificationReplyResponder responder, SystemInformation system_information)
        {
            this.responder = responder;
            this.system_information = system_information;
        }

        void setHostName(String hostname)
        {
            this.hostname = hostname;
        }

        void setCredentials(String credentials)
        {
            this.credentials = credentials;
        }

        void setTenantName(String tenantName) { this.tenantName = tenantName; }

        void enableDemographics(boolean enable_demographics)
        {
            this.enable_demographics = enable_demographics;
        }

        public void onRemoteRequestReady(long request_id, String query, long presentation_offset)
        {
            // Every ready request gets a new controller on the shared executor, using the values
            // held at that moment.
            new ServerDataController(executor, responder, system_information, enable_demographics).execute(hostname, credentials, tenantName, query, request_id, presentation_offset);
        }
    }

    private final SystemInformation system_information;
    private final ExecutorService executor;

    RemoteObserverProxy remote_observer_proxy;

    private AfpSyncIdentifierNative native_interface;

}
