/*
 * Moves bytes between one TCP connection and two in-memory buffers on the thread that calls run().
 * One constructor binds a non-blocking server port and the other prepares a blocking client
 * channel; run() then connects, or polls accept() until a peer arrives, and loops step(), which
 * appends received bytes to the read buffer and sends whatever writeAsync queued. Other threads
 * drain received bytes through readData and readDataAvailable, under the read buffer's lock.
 * stop() sets mState to STOPPING, which ends run(); in server mode a dropped connection instead
 * leads back to accepting the next client.
 */
package com.calratec.libspap;

import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.UnresolvedAddressException;

public class TCPInputOutputManager implements Runnable
{
    // クラスの TAG 名称
    private static final String TAG = "TCPInputOutputManager";
    private static final boolean DEBUG = false;

    // ソケット関連変数定義
    public  SocketChannel mSocket = null;
    /**
     * Stays null for a client, and run() uses that null to choose client mode over server mode.
     */
    public  ServerSocketChannel mSocketServer = null;
    /**
     * For a server this is the local address bound to the port; for a client it is the remote
     * address that run() connects to.
     */
    public  InetSocketAddress mISA;

    // 2MB
    private static final int BUFSIZ = 1024 * 1024 * 2;
    /**
     * Both buffers stay in write mode between calls, so position() is the count of queued bytes;
     * readData and step flip or rewind them only while holding their lock.
     */
    private        final ByteBuffer mReadBuffer     = ByteBuffer.allocate(BUFSIZ);
    private        final ByteBuffer mWriteBuffer    = ByteBuffer.allocate(BUFSIZ);

    private static final int READ_WAIT_MILLIS = 10;
    /**
     * Largest number of bytes one step() takes from the socket.
     */
    private static final int READ_SIZE = 4096;

    // 接続ステータス
    public   boolean tcp_connect = false;

    // 起動ステータス
    public   volatile State mState = State.STOPPED;
    /**
     * run() moves STOPPED to RUNNING, stop() moves RUNNING to STOPPING, and run() sets STOPPED
     * again when it ends.
     */
    public enum  State
    {
        STOPPED,
        RUNNING,
        STOPPING
    }

    /**
     * TCP/IP ソケットサーバーのオブジェクトを生成
     * @param port サーバ起動するポート
     */
    public TCPInputOutputManager(int port)
    {
        // Non-blocking mode makes accept() return null when no client is waiting, which the 100 ms
        // polling loops in run() depend on.
        try{
            mSocketServer = ServerSocketChannel.open();
            mISA = new InetSocketAddress(port);
            mSocketServer.socket().bind(mISA);
            mSocketServer.configureBlocking(false);

            mSocket = null;
            tcp_connect = false;
        } catch (IOException e) {
            Log.i(TAG, "TCP Server create Error!");
            // 未バインドのサーバを閉じる（run() はキャンセルの処理へ進む）
            if (mSocketServer != null)
            {
                try {
                    mSocketServer.close();
                } catch (IOException ignored) {}
            }
        }
    }

    /**
     * TCP/IP ソケットクライアントのオブジェクトを生成
     * @param address 接続先のアドレス
     * @param port 接続先のポート番号
     */
    public TCPInputOutputManager(String address, int port)
    {
        // The channel is blocking so that connect() in run() waits for the connection; run()
        // switches it to non-blocking afterwards.
        try{
            mSocketServer = null;
            mSocket       = SocketChannel.open();
            // A host name that cannot be resolved surfaces later as UnresolvedAddressException
            // from connect(), which run() catches.
            mISA = new InetSocketAddress(address, port);
            mSocket.configureBlocking(true);
            tcp_connect = false;
        } catch (IOException e) {
            Log.i(TAG, "TCP Client create Error!");
        }
    }

    /**
     * TCP/IP ソケットのライト
     * @param data 送信バイト列
     */
    public void writeAsync(byte[] data)
    {
        // ライト書き込み
        synchronized (mWriteBuffer)
        {
            // Bytes are only queued here; step() on the run() thread sends them. run() clears this
            // buffer once the first connection is made, so anything queued before that is dropped.
            mWriteBuffer.put(data);
        }
    }

    /**
     * TCP/IP ソケットのライト（長さ指定）
     * @param data 送信バイト列
     * @param len ライトするサイズ
     */
    public void writeAsync(byte[] data, int len)
    {
        // ライト書き込み
        synchronized (mWriteBuffer)
        {
            // Queues the first len bytes of data.
            mWriteBuffer.put(data, 0, len);
        }
    }

    /**
     * ソケットの受信バッファからリードする
     * @param data リードするバイト列の取得先
     * @param len リードするサイズ
     * @param discardNull true の場合は 0x00 のバイトを読み捨てる
     * @return data に格納したバイト数
     */
    public int readData(byte[] data, int len, boolean discardNull)
    {
        // スレッドセーフに設定
        int readCount = 0;
        // Example with discardNull true and len 4, buffer holding 1,0,2,0,3: four bytes are
        // consumed, 1 and 2 are copied, 2 is returned, and compact() leaves 3 queued with position
        // 1.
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
            // Same flip and compact drain as the other readers. Zero bytes are dropped when
            // discardNull is true.
            mReadBuffer.compact();
        }
        // The count of bytes copied into data, which is 0 when nothing is queued.
        return readCount;
    }

    /**
     * 受信バッファに溜まっているバイト数
     */
    public int readDataAvailable()
    {
        synchronized (mReadBuffer)
        {
            // Because the buffer is returned to write mode after each drain, position() equals the
            // number of bytes received and not yet read, zeros included.
            return mReadBuffer.position();
        }
    }

    /**
     * スレッド終了
     */
    public void stop()
    {
        // Has no effect unless run() is in RUNNING; mState is volatile, so the run() thread sees
        // the change on its next check.
        if (getState() == State.RUNNING)
        {
            Log.i(TAG, "Stop requested");
            mState = State.STOPPING;
        }
    }

    /**
     * スレッド状態
     */
    private State getState()
    {
        return mState;
    }

    /**
     * TCP 管理スレッド
     */
    @Override
    public void run()
    {
        // The lock is held for the whole connect or accept wait, so a second run() blocks until
        // this one finishes setting up, then fails the STOPPED check.
        synchronized (this)
        {
            // 接続状態を初期化
            tcp_connect = false;

            // TCP 管理の準備
            if (getState() != State.STOPPED)
                throw new IllegalStateException("Already running.");
            // RUNNING is set before connecting so that stop() during the accept wait can cancel
            // it, because that loop throws once the state changes.
            mState = State.RUNNING;

            try
            {
                // クライアントの場合は接続、サーバの場合はクライアント接続を待機
                if (mSocketServer == null)
                {
                    // Blocks until the connection is made or fails; the socket is then switched to
                    // non-blocking so step() never waits on read().
                    mSocket.connect(mISA);
                    mSocket.configureBlocking(false);
                }
                else
                {
                    // Polls accept() and sleeps 100 ms after every attempt, the successful one
                    // included.
                    do
                    {
                        // キャンセルされた場合の処理
                        if (getState() != State.RUNNING)
                            throw new IOException();

                        // ノンブロッキングで接続を受け付ける
                        mSocket = mSocketServer.accept();
                        try {
                            // 100ms 待機
                            Thread.sleep(100);
                        } catch (InterruptedException ignored) {}
                    } while (mSocket == null);

                    // ノンブロッキング（非同期ブロッキング）操作に変更
                    mSocket.configureBlocking(false);
                }
            }
            catch (IOException | UnresolvedAddressException e)
            {
                // サーバソケット, ソケットの切断処理
                if (mSocketServer != null)
                {
                    // サーバを停止
                    try {
                        mSocketServer.close();
                        mSocketServer = null;
                    } catch (IOException ignored) {}
                }

                // ソケットを閉じる
                if (mSocket != null)
                {
                    // ソケットを停止
                    try {
                        mSocket.close();
                        mSocket = null;
                    } catch (IOException ignored) {}
                }

                // キャンセルの処理
                mState = State.STOPPED;
                // Leaves the state STOPPED with tcp_connect still false, so the setup failure is
                // visible only through those fields.
                return;
            }
        }

        // 送信バッファをクリアにする
        ((Buffer) mWriteBuffer).clear();

        // 接続完了ステータス
        tcp_connect = true;

        // TCP/IP 管理のルーチン構築（サーバの場合は切断後に次の接続を待機して繰り返す）
        while (true)
        {
            // Each pass serves one connection; the finally block either accepts the next client
            // and continues, or closes everything and returns. A continue inside finally discards
            // any exception still pending from the try.
            try
            {
                // TCP/IP 処理ループ構築
                while (getState() == State.RUNNING)
                    step();

                // Reached only after stop() has set STOPPING, since step() loops while the state
                // is RUNNING.
                Log.i(TAG, "Stopping mState=" + getState());
            }
            catch (Exception e)
            {
                // A peer closing the connection or an I/O error lands here with the state still
                // RUNNING, so a server goes back to accepting instead of stopping.
                Log.w(TAG, "Run ending due to exception: " + e.getMessage(), e);
            }
            finally
            {
                // Holds the same lock as the setup in run() while the socket is replaced.
                synchronized (this)
                {
                    // ソケットを閉じる
                    try
                    {
                        // The finished connection is always closed first, whether the loop ended
                        // by stop() or by an exception.
                        mSocket.close();
                        mSocket = null;
                        tcp_connect = false;

                        // サーバーが起動している場合
                        if (mSocketServer != null)
                        {
                            // 停止要求がある場合はサーバを停止
                            if (mState == State.STOPPING)
                            {
                                // イベントを受け付けないように停止（再起動の必要がある）
                                mSocketServer.close();
                                // Setting the server to null means a later run() on this object
                                // takes the client path.
                                mSocketServer = null;
                            }
                            else
                            {
                                // 接続処理に戻る（キャンセルしない）
                                mState = State.RUNNING;

                                // Same polling as the first accept; stop() during this wait throws
                                // IOException, which the catch below turns into a full shutdown.
                                do
                                {
                                    // キャンセルされた場合の処理
                                    if (getState() != State.RUNNING)
                                        throw new IOException();

                                    // ノンブロッキングで接続を受け付ける
                                    mSocket = mSocketServer.accept();
                                    try {
                                        // 100ms 待機
                                        Thread.sleep(100);
                                    } catch (InterruptedException ignored) {}
                                } while (mSocket == null);

                                // ノンブロッキング（非同期ブロッキング）操作を内部にセット
                                mSocket.configureBlocking(false);
                                // Received and queued data carry over from the previous client,
                                // because neither buffer is cleared here.
                                tcp_connect = true;

                                // TCP/IP 処理ループへ戻る
                                continue;
                            }
                        }
                    }
                    catch (IOException e2)
                    {
                        // サーバソケット, ソケットの切断処理
                        if (mSocketServer != null)
                        {
                            // サーバを停止
                            try {
                                // Reached when stop() interrupts the re-accept wait or a close
                                // fails; both sockets are shut down.
                                mSocketServer.close();
                                mSocketServer = null;
                            } catch (IOException ignored) {}
                        }

                        // ソケットを閉じる
                        if (mSocket != null)
                        {
                            // ソケットを停止
                            try {
                                mSocket.close();
                                mSocket = null;
                            } catch (IOException ignored) {}
                        }
                    }
                    // Every path out of the finally block that does not continue ends here, so
                    // run() returns only with state STOPPED.
                    mState = State.STOPPED;
                    Log.i(TAG, "Stopped.");
                    return;
                }
            }
        }
    }

    /**
     * 内部処理ステップ
     */
    private void step() throws IOException
    {
        // TCP/IP 転送データをバッファに格納
        ByteBuffer buf = ByteBuffer.allocate(READ_SIZE);
        // The channel is non-blocking, so read() returns 0 when nothing has arrived and -1 once
        // the peer has closed its side.
        int len = mSocket.read(buf);
        if (len > 0)
        {
            // スレッドセーフに設定
            synchronized (mReadBuffer)
            {
                // データをバッファに格納
                mReadBuffer.put(buf.array(), 0, len);
            }
        }

        // リードコネクションクローズ
        if (len == -1)
        {
            // 接続先が終了したため、リスタートの必要がある
            throw new IOException("socket close");
        }

        // バッファからデータをライト
        synchronized (mWriteBuffer)
        {
            // The write buffer is in write mode, so position() is the number of bytes writeAsync
            // has queued.
            int writeCount = mWriteBuffer.position();
            if (writeCount > 0)
            {
                // The lock is held from copy to requeue, so writeAsync cannot add bytes in the
                // middle and change their order.
                byte[] writeBytes = new byte[writeCount];
                ((Buffer) mWriteBuffer).rewind();
                mWriteBuffer.get(writeBytes, 0, writeCount);
                ByteBuffer tcpWriteBuffer = ByteBuffer.wrap(writeBytes);
                // A non-blocking write may send only part of the data. The unsent rest is queued
                // again at the front and goes out on a later step.
                mSocket.write(tcpWriteBuffer);
                ((Buffer) mWriteBuffer).clear();
                // Example: with 10 bytes queued and 6 accepted by write(), clear() empties the
                // buffer and this put() puts back the last 4, leaving position 4 for the next
                // step.
                mWriteBuffer.put(tcpWriteBuffer);
            }
        }
    }
}
