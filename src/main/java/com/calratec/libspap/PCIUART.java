package com.calratec.libspap;

import android.serialport.SerialPort;
import android.serialport.SerialPortFinder;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Serial port reader. run() is meant to execute on its own thread and fill mReadBuffer, while
 * writes go straight to the port stream.
 */
public class PCIUART implements Runnable
{
    // クラスの TAG 名称
    private static final String TAG = "PCIUART";

    // シリアルポート関連変数定義
    private SerialPort mSerialPort = null;
    private OutputStream mOutputStream = null;
    private InputStream  mInputStream  = null;

    // 4MB
    private static final int BUFSIZ = 1024 * 1024 * 4;
    private        final ByteBuffer mReadBuffer     = ByteBuffer.allocate(BUFSIZ);

    private static final int READ_WAIT_MILLIS = 10;

    // 起動ステータス
    private  boolean notfound = false;
    /**
     * NONE means the port path was not found or could not be opened. STOPPED means it is open and
     * ready for run().
     */
    public   volatile State mState = State.NONE;
    public enum  State
    {
        NONE,
        STOPPED,
        RUNNING,
        STOPPING
    }

    /**
     * シリアル通信クラスのコンストラクタ
     * @param path COMポート名称
     * @param baudRate ボーレート
     * @param parity パリティビット
     * @param stopBits ストップビット
     * @param dataBits データビット
     */
    public PCIUART(String path, int baudRate, int parity, int stopBits, int dataBits)
    {
        // ドライバがデバイスの検出を試みる
        SerialPortFinder serialPortFinder = new SerialPortFinder();
        // The path must match a node reported by the finder exactly, otherwise no open is
        // attempted.
        String[] aStringDevicePath = serialPortFinder.getAllDevicesPath();

        // ドライバがデバイスを検出できなかった場合は何もしない
        if (!Arrays.asList(aStringDevicePath).contains(path))
        {
            // ノードが存在しない場合の処理
            mState = State.NONE;
            return;
        }

        // 動作ステータスを設定
        mState = State.STOPPED;

        // オプションを設定してポートをオープンする
        try
        {
            // シリアルポートのオープンオブジェクトを作成
            mSerialPort = SerialPort.newBuilder(new File(path), baudRate)
                    .parity(parity)
                    .dataBits(dataBits)
                    .stopBits(stopBits)
                    .build();

            // READ/WRITE ストリームインスタンスを取得
            mOutputStream = mSerialPort.getOutputStream();
            // On any failure below, every stream already opened is closed and the state returns to
            // NONE, so writes become no-ops.
            mInputStream = mSerialPort.getInputStream();
        }
        catch (Throwable e)
        {
            // 動作ステータスを設定
            mState = State.NONE;

            // IOストリームを閉じる
            if (mOutputStream != null)
            {
                // ライトストリーム終了
                try {
                    mOutputStream.close();
                } catch (IOException e1) { /* ignore */ e1.printStackTrace(); }
            }

            if (mInputStream != null)
            {
                // リードストリーム終了
                try {
                    mInputStream.close();
                } catch (IOException e1) { /* ignore */ e1.printStackTrace(); }
            }

            if (mSerialPort != null)
            {
                // シリアルポートを閉じる
                mSerialPort.close();
            }
        }
    }

    /**
     * ポートのライト
     * @param data ライトするバイト列
     */
    public void writeAsync(byte[] data)
    {
        if (mOutputStream == null)
            return;

        try
        {
            // ストリームに直接書き込む
            mOutputStream.write(data);
        }
        catch (IOException e) { /* ignore */ }
    }

    /**
     * ポートのライト（長さ指定）
     * @param data ライトするバイト列
     * @param len ライトするサイズ
     */
    public void writeAsync(byte[] data, int len)
    {
        if (mOutputStream == null)
            return;

        try
        {
            // ストリームに直接書き込む
            mOutputStream.write(data, 0, len);
        }
        catch (IOException e) { /* ignore */ }
    }

    /**
     * シリアルポートの受信バッファからリードする
     * @param data リードするバイト列の取得先
     * @param len リードするサイズ
     * @param discardNull true の場合は 0x00 のバイトを読み捨てる
     * @return data に格納したバイト数
     */
    public int readData(byte[] data, int len, boolean discardNull)
    {
        // スレッドセーフに設定
        int readCount = 0;
        // Same flip and compact drain as the other readers. Zero bytes are dropped when
        // discardNull is true, so fewer than len may be returned.
        synchronized (mReadBuffer)
        {
            ((Buffer) mReadBuffer).flip();

            // バッファリングされている内容をリードバッファ配列に挿入する
            for (int count = 0; count < len && mReadBuffer.hasRemaining(); count++)
            {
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
            mReadBuffer.compact();
        }
        return readCount;
    }

    /**
     * 受信バッファに溜まっているバイト数
     */
    public int readDataAvailable()
    {
        // Read under the lock, so a readData in progress is not seen half done. It reports bytes
        // queued, which may include zeros that readData will discard.
        synchronized (mReadBuffer)
        {
            return mReadBuffer.position();
        }
    }

    /**
     * スレッド終了
     */
    public void stop()
    {
        // Only a running loop can be asked to stop. The loop notices the request after the current
        // blocking read returns.
        if (getState() == State.RUNNING)
        {
            Log.i(TAG, "Stop requested");
            mState = State.STOPPING;
        }
    }

    /**
     * スレッド状態
     */
    public State getState()
    {
        return mState;
    }

    /**
     * UART管理スレッド
     */
    @Override
    public void run()
    {
        //  UART管理の準備
        synchronized (this)
        {
            // Guards against starting a second reader on the same port.
            if (getState() == State.RUNNING || getState() == State.STOPPING)
                throw new IllegalStateException("Already running.");
            mState = State.RUNNING;
        }

        // UART 管理のルーチン構築
        try
        {
            // UART 処理ループ構築
            while (getState() == State.RUNNING)
                step();

            Log.i(TAG, "Stopping mState=" + getState());
        }
        catch (Exception e)
        {
            Log.w(TAG, "Run ending due to exception: " + e.getMessage(), e);
        }
        finally
        {
            synchronized (this)
            {
                // ストリーム, シリアルポートの切断処理
                if (mOutputStream != null)
                {
                    // ライトストリーム終了
                    try {
                        mOutputStream.close();
                    } catch (IOException e1) { /* ignore */ e1.printStackTrace(); }
                }

                if (mInputStream != null)
                {
                    // リードストリーム終了
                    try {
                        mInputStream.close();
                    } catch (IOException e1) { /* ignore */ e1.printStackTrace(); }
                }

                if (mSerialPort != null)
                {
                    // シリアルポートを閉じる
                    mSerialPort.close();
                }
                // Ports are closed here on normal exit and on error alike, so an instance cannot
                // be run again once stopped.
                mState = State.STOPPED;
                Log.i(TAG, "Stopped.");
            }
        }
    }

    /**
     * 内部処理ステップ
     */
    private void step() throws IOException
    {
        // UART 転送データをバッファに格納
        byte[] data = new byte[4096];
        // Blocks until data arrives. A 4096-byte chunk is then appended to the 4MB queue, and a
        // full queue throws and ends run().
        int len = mInputStream.read(data);
        if (len > 0)
        {
            // スレッドセーフに設定
            synchronized (mReadBuffer)
            {
                // データをバッファに格納
                mReadBuffer.put(data, 0, len);
            }
        }
    }
}
