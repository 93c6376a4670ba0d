/*
 * Base fragment that keeps one MQTT connection for order notifications and adds a few shared UI
 * settings and helpers. connectMqtt runs only for a logged-in user. It builds a client, installs a
 * message callback and connects. On success it subscribes to "order_" plus the user id, and the
 * result of that subscription sets the application-wide connected flag. Incoming JSON messages are
 * sorted by their "type" field and reposted on the default EventBus as EventModel events.
 * disconnectMqtt unsubscribes and disconnects, and onDestroy calls it; subclasses must call
 * connectMqtt themselves.
 */
package com.cn.zenvalio.ntzy.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.cn.zenvalio.ntzy.MyApplication;
import com.cn.zenvalio.ntzy.api.ApiClient;
import com.cn.zenvalio.ntzy.models.EventModel;
import com.qmuiteam.qmui.arch.QMUIFragment;
import com.qmuiteam.qmui.util.QMUIDisplayHelper;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public abstract class BaseFragment extends QMUIFragment {
    /**
     * Null until connectMqtt runs for a logged-in user, and null again after disconnectMqtt;
     * package-private, so subclasses in this package can reach it.
     */
    MqttAndroidClient mqttClient;

    protected void disconnectMqtt() {
        if (mqttClient != null) {
            try {
                // Topic must match the one built in subscribeOrderTopic. If this throws, the empty
                // catch also skips the disconnect and leaves the field set.
                mqttClient.unsubscribe("order_" + MyApplication.getInstance().getPerson().getUserId());
                mqttClient.disconnect(null, new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken iMqttToken) {
                        Log.d("=======MQTT=========", "Disconnected");
                    }

                    @Override
                    public void onFailure(IMqttToken iMqttToken, Throwable throwable) {
                        Log.d("=======MQTT=========", "Failed to disconnect");
                    }
                });
                // Cleared right away, not in the listener, so a following connectMqtt builds a new
                // client even while this disconnect is still pending.
                mqttClient = null;
            } catch (Exception exception) {
            }

        }
    }

    private void subscribeOrderTopic() {
        try {
            // Only reached from the connect success listener, so mqttClient is non-null here; QoS
            // 1 asks the broker for at-least-once delivery.
            mqttClient.subscribe("order_" + MyApplication.getInstance().getPerson().getUserId(), 1, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken iMqttToken) {
                    Log.d("=======MQTT=========", "Subscribed to success");
                    onMqttSucceeded();
                }

                @Override
                public void onFailure(IMqttToken iMqttToken, Throwable throwable) {
                    Log.d("=======MQTT=========", "Failed Subscribed to success");
                    throwable.printStackTrace();
                    onMqttFailed();
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Overrides should call super, or the application's connected flag will not be cleared.
     */
    protected void onMqttFailed() {
        MyApplication.getInstance().setMqttConnected(false);
    }

    /**
     * Overrides should call super, or the application's connected flag will not be set.
     */
    protected void onMqttSucceeded() {
        MyApplication.getInstance().setMqttConnected(true);
    }

    protected void connectMqtt() {
        if (MyApplication.getInstance().isLoggedIn()) {
            // The person's token is passed as the MQTT client id, and each call replaces the field
            // with a new client.
            mqttClient = new MqttAndroidClient(getContext(), ApiClient.MQTT_URL, MyApplication.getInstance().getPerson().getToken());
            mqttClient.setCallback(new MqttCallback() {
                @Override
                public void connectionLost(Throwable throwable) {
                    // A clean disconnect reports null; a real loss clears the connected state.
                    if (throwable != null) {
                        throwable.printStackTrace();
                        onMqttFailed();
                    }
                    Log.d("=======MQTT=========", "======== connectionLost");
                }

                @Override
                public void messageArrived(String topic, MqttMessage message) throws Exception {
                    Log.d("=======MQTT=========", "====== messageArrived");
                    // Payload bytes are decoded with the platform default charset.
                    String txt = new String(message.getPayload());
                    try {
                        JSONObject jsonObject = new JSONObject(txt);
                        // forward new and cancelled appointments to subscribers
                        if ("appointment".equals(jsonObject.optString("type")) || "registerLock".equals(jsonObject.optString("type"))) {
                            // The whole raw text is forwarded under "data"; for example
                            // {"type":"lockCancel"} becomes ORDER_CANCEL, while other types and
                            // non-JSON payloads are dropped.
                            EventModel m = new EventModel();
                            m.code = EventModel.ORDER_POST;
                            m.bundle = new Bundle();
                            m.bundle.putString("data", txt);
                            EventBus.getDefault().post(m);
                        } else if ("appointment_cancle".equals(jsonObject.optString("type")) || "lockCancel".equals(jsonObject.optString("type"))) {
                            EventModel m = new EventModel();
                            m.code = EventModel.ORDER_CANCEL;
                            m.bundle = new Bundle();
                            m.bundle.putString("data", txt);
                            EventBus.getDefault().post(m);
                        }
                    } catch (Exception exception) {
                    }
                }

                @Override
                public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {
                    Log.d("=======MQTT=========", "======== deliveryComplete");
                }
            });
            MqttConnectOptions options = new MqttConnectOptions();
            // A clean session keeps no subscriptions on the broker, so the order topic is
            // subscribed again after every successful connect.
            options.setCleanSession(true);
            // Paho reads this value in seconds.
            options.setConnectionTimeout(30000);
            try {
                mqttClient.connect(options, null, new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken iMqttToken) {
                        Log.d("=======MQTT=========", "Connection success");
                        // Subscribing is chained here because it needs an open connection.
                        subscribeOrderTopic();
                    }

                    @Override
                    public void onFailure(IMqttToken iMqttToken, Throwable throwable) {
                        throwable.printStackTrace();
                        Log.d("=======MQTT=========", "Connection failure");
                        onMqttFailed();
                    }
                });
            } catch (MqttException e) {
                e.printStackTrace();
            }
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        disconnectMqtt();
        // Cleared without waiting for the asynchronous disconnect to report back.
        MyApplication.getInstance().setMqttConnected(false);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected int backViewInitOffset() {
        // Offset of 100dp, converted to pixels for the current screen density.
        return QMUIDisplayHelper.dp2px(getContext(), 100);
    }

    @Override
    protected boolean canDragBack() {
        // Turns off the swipe-back gesture for every subclass.
        return false;
    }

    protected void hideKeyboard(View... views) {
        // Needs the fragment to be attached, since getActivity is dereferenced; each view's window
        // token is used to hide the keyboard.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        for (View v : views) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }
}
