package com.calratec.libspap;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.macroyau.blue2serial.BluetoothDeviceListDialog;
import com.macroyau.blue2serial.BluetoothSerial;
import com.macroyau.blue2serial.BluetoothSerialListener;

import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Bridges a Bluetooth serial link to callers that poll for bytes. Received data is queued in
 * mReadBuffer by the serial callback and drained by readData under the same lock.
 */
public class BluetoothSPAP implements BluetoothSerialListener, BluetoothDeviceListDialog.OnDeviceSelectedListener
{
    // クラスグローバル変数
    private BluetoothSerial bluetoothSerial = null;
    private Context unity_context;
    private BluetoothDevice bluetoothDevice;
    private boolean connectingProcess;
    private ProgressDialog progressDialog = null;

    // 2MB
    private static final int BUFSIZ = 1024 * 1024 * 2;
    /**
     * Heap buffer kept in write mode between calls: position is the count of unread bytes. A put
     * past its capacity throws BufferOverflowException, so readers must drain it fast enough.
     */
    private final ByteBuffer mReadBuffer = ByteBuffer.allocate(BUFSIZ);

    /**
     * BluetoothSPAP クラス初期化
     * @param context Unity メインコンテキスト
     */
    public BluetoothSPAP(Context context)
    {
        unity_context = context;
        bluetoothSerial = null;
        bluetoothDevice = null;
    }

    /**
     * ペアリング済みの Bluetooth デバイスを検索して選択する
     * @param deviceName デバイスの名称（空文字列の場合はすべてのデバイスが対象）
     * @param index 同名の場合はインデックスを指定して開く
     */
    public void FindSPP(String deviceName, int index)
    {
        // まだ生成されていない場合のみ生成する
        if (bluetoothSerial == null)
        {
            // Created lazily here, in ListSPP and in OpenSPPServer, because close() sets it back
            // to null and the next call has to rebuild it.
            bluetoothSerial = new BluetoothSerial(unity_context, this);
            bluetoothSerial.setup();
        }

        // Bluetooth 動作可否をチェック
        if (!bluetoothSerial.checkBluetooth() || !bluetoothSerial.isBluetoothEnabled())
        {
            // ここで Bluetooth が無効な場合は close イベントを呼び出す
            close();
            return;
        }

        // 待ち受け状態をリセット
        connectingProcess = false;

        // すでに接続されているかチェック
        if (!bluetoothSerial.isConnected())
        {
            // Starts the serial service only when not already connected, so a live link is not
            // restarted by a repeat search.
            bluetoothSerial.start();
        }

        // 現在の接続状態の取得
        int state = bluetoothSerial.getState();

        // Bluetooth 接続で使用されないことを確認
        if (state == 0)
        {
            // ペアリング済みデバイスをリストアップ
            Set<BluetoothDevice> pairedDevices = bluetoothSerial.getPairedDevices();

            // リストアップしたデバイスから代入
            for(BluetoothDevice pairedDevice : pairedDevices)
            {
                // An empty name matches every paired device, so index then selects by position in
                // the set. A device whose getName() returns null matches only the empty name.
                if (deviceName.equals(pairedDevice.getName()) || deviceName.isEmpty())
                {
                    // index counts down over matches: index 2 skips two matching devices and picks
                    // the third. If fewer match, bluetoothDevice keeps its earlier value.
                    if (index <= 0) {
                        bluetoothDevice = pairedDevice;
                        break;
                    }
                    index--;
                }
            }
        }
    }

    // ペアリング済みデバイスの名称をリスト配列に変換
    public String[] ListSPP()
    {
        // Stays empty when Bluetooth is off, so callers get a zero-length array, not null.
        List<String> bt_list = new ArrayList<String>();
        if (bluetoothSerial == null)
        {
            bluetoothSerial = new BluetoothSerial(unity_context, this);
            bluetoothSerial.setup();
        }

        // Bluetooth 動作可否をチェック
        if (!bluetoothSerial.checkBluetooth() || !bluetoothSerial.isBluetoothEnabled())
        {
            // ここで Bluetooth が無効な場合は close イベントを呼び出す
            close();
        }
        else
        {
            // ペアリング済みデバイスをリストアップ
            Set<BluetoothDevice> pairedDevices = bluetoothSerial.getPairedDevices();

            // ※エントリーしているデバイス数に依存して負荷が増加することに注意
            for(BluetoothDevice pairedDevice : pairedDevices)
            {
                bt_list.add(pairedDevice.getName());
            }
        }

        // リスト配列を変換
        // Order follows the iteration order of the paired-device set, which is the same order
        // FindSPP walks when it counts index.
        return bt_list.toArray(new String[bt_list.size()]);
    }

    /**
     * Bluetooth デバイスの接続を行う関数
     */
    public void OpenSPPConnect()
    {
        // close イベントかステータスエラーがある場合は以降の処理をキャンセルする
        if (bluetoothSerial == null)
            return;

        // デバイスが選択されていない場合は以降の処理をキャンセルする
        if (bluetoothDevice == null)
            return;

        // サービスのオープン処理（バックグラウンド接続）
        bluetoothSerial.connect(bluetoothDevice);
    }

    /**
     * Bluetooth デバイスでサーバを立ててクライアントの接続待機を行う
     */
    public void OpenSPPServer()
    {
        // まだ生成されていない場合のみ生成する
        if (bluetoothSerial == null)
        {
            bluetoothSerial = new BluetoothSerial(unity_context, this);
            bluetoothSerial.setup();
        }

        // Bluetooth 動作可否をチェック
        if (!bluetoothSerial.checkBluetooth() || !bluetoothSerial.isBluetoothEnabled())
        {
            // ここで Bluetooth が無効な場合は close イベントを呼び出す
            close();
            return;
        }

        // 待ち受け状態をリセット
        connectingProcess = false;

        // すでに接続されているかチェック
        if (!bluetoothSerial.isConnected())
        {
            bluetoothSerial.start();
        }

        // 現在の接続状態の取得
        int state = bluetoothSerial.getState();

        // Bluetooth 接続で使用されないことを確認
        if (state == 0)
        {
            // サービスのオープン処理（バックグラウンド接続）
            bluetoothSerial.connectServer();

            // 後の処理のためにデバイスを消去してサーバモードに切り替え
            bluetoothDevice = null;
        }
    }

    /**
     * Bluetooth デバイスが接続されている状態か調べる
     */
    public boolean isOpened()
    {
        if (bluetoothSerial == null)
            return false;
        // Any non-zero state counts as opened, including a connection still in progress, so writes
        // may be issued before the link is up.
        return (bluetoothSerial.getState() != 0);
    }

    /**
     * Bluetooth デバイスが選択されている状態か調べる
     * ※　接続はされていない状態に注意すること
     */
    public boolean isFindDevice()
    {
        // True only after FindSPP has picked a device. OpenSPPServer and close() clear it.
        return bluetoothDevice != null;
    }

    /**
     * 選択された Bluetooth デバイスのアドレスにサブネームを付加して返す
     */
    public String getDeviceName()
    {
        if (bluetoothSerial == null)
            return "ERROR_BT";

        if (bluetoothDevice == null)
            return "ERROR_BT";

        // The "_BT" suffix marks a Bluetooth address. "ERROR_BT" is returned when nothing is
        // selected.
        return bluetoothDevice.getAddress() + "_BT";
    }

    /**
     * Bluetooth デバイスのシリアル通信を閉じる
     */
    public void close()
    {
        if (bluetoothSerial != null)
        {
            // Stops the service and drops the instance, so the next Find, List or Server call sets
            // up a new one. Bytes already in mReadBuffer are kept.
            bluetoothSerial.stop();
            bluetoothSerial = null;
        }
        bluetoothDevice = null;
    }

    /**
     * BluetoothSPAP のオープン先にライトする
     * @param data ライトするバイト列
     */
    public void writeAsync(byte[] data)
    {
        if (!isOpened())
            return;

        bluetoothSerial.write(data);
    }

    /**
     * BluetoothSPAP のオープン先にライトする
     * @param data ライトするバイト列
     * @param len ライトするサイズ
     */
    public void writeAsync(byte[] data, int len)
    {
        if (!isOpened())
            return;

        // Bluetooth に対してライト
        bluetoothSerial.write(data, 0, len);
    }

    /**
     * BluetoothSPAP のオープン先からリードする
     * @param data リードするバイト列の取得先
     * @param len リードするサイズ
     * @param discardNull true の場合は 0x00 のバイトを読み捨てる
     * @return data に格納したバイト数
     */
    public int readData(byte[] data, int len, boolean discardNull)
    {
        if (!isOpened())
            return 0;

        // スレッドセーフに設定
        int readCount = 0;
        // Flip moves to read mode, then compact returns to write mode keeping unread bytes. With
        // 10 bytes queued and len 4, 4 are consumed and 6 stay queued.
        synchronized (mReadBuffer)
        {
            ((Buffer) mReadBuffer).flip();

            // バッファリングされている内容をリードバッファ配列に挿入する
            for (int count = 0; count < len && mReadBuffer.hasRemaining(); count++)
            {
                // With discardNull true, zero bytes are consumed but not copied, so the return
                // value can be less than len while the buffer still advances by len.
                try {
                    // バイト列の取得
                    byte readByte = mReadBuffer.get();

                    // 読み捨てが無効な場合、または 0x00 以外の場合は該当バイトを返す
                    if (!discardNull || (readByte != 0))
                    {
                        // バイト列の受信
                        data[readCount++] = readByte;
                    }
                }
                catch (BufferUnderflowException e) { break; }
            }
            // Must run even when nothing was read, otherwise the buffer stays in read mode and the
            // next put overwrites from the wrong position.
            mReadBuffer.compact();
        }
        return readCount;
    }

    // データをコピーせずに受信有無を判断する
    public int readDataAvailable()
    {
        // Read under the lock, so a readData in progress is not seen half done. It counts queued
        // bytes, including zeros that readData may discard.
        synchronized (mReadBuffer)
        {
            return mReadBuffer.position();
        }
    }

    /**
     * Bluetooth 接続リストを表示
     */
    private void showDeviceListDialog()
    {
        // リストダイアログ表示
        BluetoothDeviceListDialog dialog = new BluetoothDeviceListDialog(unity_context);
        dialog.setOnDeviceSelectedListener(this);
        dialog.setTitle("Selected Open Device");
        dialog.setDevices(bluetoothSerial.getPairedDevices());
        dialog.showAddress(true);
        dialog.show();
    }

    @Override
    public void onBluetoothDeviceSelected(BluetoothDevice device) {
        // Connects straight to the device picked in the dialog, without updating bluetoothDevice.
        bluetoothSerial.connect(device);
    }

    @Override
    public void onBluetoothNotSupported() {
        new AlertDialog.Builder(unity_context)
                .setMessage("This device does not support Bluetooth!")
                .setPositiveButton("Quit", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setCancelable(false)
                .show();
    }

    @Override
    public void onBluetoothDisabled() {
        if(progressDialog != null) {
            Toast.makeText(unity_context, "Bluetooth is Disabled.", Toast.LENGTH_SHORT).show();
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void onBluetoothDeviceDisconnected() {
        if(progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        connectingProcess = false;
    }

    @Override
    public void onConnectingBluetoothDevice() {
        // The progress dialog is shown only for client connects, because server mode clears
        // bluetoothDevice first.
        if(progressDialog == null && bluetoothDevice != null) {
            connectingProcess = true;
            progressDialog = new ProgressDialog(unity_context);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage("Connecting...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    @Override
    public void onBluetoothDeviceConnected(String name, String address) {
        if(progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
            connectingProcess = false;
        }
    }

    @Override
    public void onBluetoothSerialRead(byte[] data) {
        // データの受付処理
        // Empty reads are skipped. A burst larger than the free space overflows the buffer.
        if (data.length > 0)
        {
            // ライト書き込み
            synchronized (mReadBuffer)
            {
                // データをバッファに格納
                mReadBuffer.put(data, 0, data.length);
            }
        }
    }

    @Override
    public void onBluetoothSerialWrite(String message) {

    }
}
