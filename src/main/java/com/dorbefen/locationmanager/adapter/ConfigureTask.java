/*
 * Applies a configuration, then either starts tracking or reports the current state. run merges
 * the JSON into Settings and applies the log level and history, then checks the Play Services
 * client. If the client is not connected yet, the task registers itself on the default EventBus
 * and resumes in onPlayServicesConnect when the connection event arrives. startOrReport then
 * decides whether to call start on the adapter with the same callback or to answer with
 * Settings.getState. decrypt and its helpers turn stored character strings into their plain form
 * with a block cipher whose tables initCipher builds once; other tasks call decrypt as well.
 */
package com.dorbefen.locationmanager.adapter;

import com.dorbefen.locationmanager.event.GooglePlayServicesConnectedEvent;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

public class ConfigureTask implements Runnable {
    final BackgroundGeolocation geolocation;
    private JSONObject config;
    private TSCallback callback;

    public ConfigureTask(BackgroundGeolocation geolocation, JSONObject config, TSCallback callback) {
        this.geolocation = geolocation;
        this.config = config;
        this.callback = callback;
    }

    /**
     * EventBus calls this only while the task is registered; with the default posting thread mode
     * it runs on the thread that posted the event, not on the adapter's executor.
     */
    @Subscribe
    public void onPlayServicesConnect(GooglePlayServicesConnectedEvent event) {
        startOrReport();
    }

    public void run() {
        // Apply the configuration before reading settings.
        Settings.configure(config);
        // The settings are read back after configure, so the log uses the merged values rather
        // than the raw JSON.
        TSLog.setLogLevel(Settings.getLogLevel());
        TSLog.setMaxHistory(Settings.getLogMaxDays());

        // Ensure Google Play Services available.
        if (!geolocation.googleApiClient.isConnected()) {
            // Registering instead of waiting frees the executor thread; the task stays registered
            // until the connection event arrives.
            EventBus.getDefault().register(this);
        } else {
            startOrReport();
        }
    }

    private void startOrReport() {
        // Only the event path registered, so the check keeps the direct path from unregistering;
        // afterwards the task reacts to no further connection events.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        // True means tracking should be started, false means the state is only reported.
        boolean startOrStop;

        if (Settings.values.containsKey(decrypt(GetGeofencesTask.decrypt("")))) {
            // With that key present, both the enabled and the scheduler flags must be set to
            // start; for example enabled true and scheduler false leads to reporting the state
            // instead.
            startOrStop = Settings.getEnabled() && Settings.getSchedulerEnabled();
        } else {
            // Without the key, the scheduler flag is forced off, and only the enabled flag
            // decides.
            Settings.setSchedulerEnabled(false);
            startOrStop = Settings.getEnabled();
        }

        if (startOrStop) {
            // start queues a new ServiceStartTask on the same executor behind any pending tasks,
            // and the callback is handed to it instead of being answered here.
            geolocation.start(callback);
        } else {
            // When not starting, the callback gets the current state directly.
            callback.success(Settings.getState());
        }
    }

    /**
     * Built once by initCipher. Slot 0 holds the S-box, slots 1 to 4 the four round tables, slot 5
     * the 44 expanded key words, slot 6 a four-word array mixed into the key, and slot 7 the stack
     * depth that decrypt reads.
     */
    private static Object[] cipherState;

    // Rotates a right by b bits.
    private static final int rotateRight(int a, int b){
        int unused=b+a>>24;
        // Java masks int shift counts to five bits, so a<<-b equals a<<(32-b); for b=8 this gives
        // (a>>>8)|(a<<24).
        return (a>>>b)|(a<<-b);
    }

    // Applies the S-box to each byte of the word.
    private static final int subWord(byte[] sbox, int a){
        int r=sbox[14]<<16;
        int _lock=0;
        while(_lock==0){
        _lock=3;
        // Each byte of the word indexes the S-box. Every result byte except the top one is masked
        // with 0xff so sign extension cannot spill into higher bits; the top one needs no mask
        // because <<24 discards the extension.
        try{r=(sbox[a>>24&0xff]<<24| (sbox[a>>16&0xff]&0xff)<<16|(sbox[a>>8&0xff]&0xff)<<8|(sbox[a&0xff]&0xff));return r;}
        catch(Exception e){
        }}
        try{return sbox[a&0x7f]>>8;}
        catch(Exception e){}
        return r;
    }

    /**
     * Builds the cipher state on first use. It then derives four key words by XORing the hash of
     * the class and method name of one stack frame with the four words in slot 6. The frame sits
     * at the depth stored in slot 7, so the output depends on the calling method: the same input
     * passed from a different caller or call chain yields different characters.
     */
    static final String decrypt(String s){
        if(cipherState==null)
            initCipher();
        // The depth is counted in the array returned by getStackTrace, so adding or removing a
        // wrapper method between the caller and this call changes which frame is hashed.
        int m_y = (Thread.currentThread().getStackTrace()[(int)cipherState[7]].getClassName()
                + Thread.currentThread().getStackTrace()[(int)cipherState[7]].getMethodName()).hashCode();
        int k0=m_y^((int[])cipherState[6])[0],k1=m_y^((int[])cipherState[6])[1],k2=m_y^((int[])cipherState[6])[2],k3=m_y^((int[])cipherState[6])[3];
        int[]w=(int[])cipherState[5],t0=(int[])cipherState[1],t1=(int[])cipherState[2],t2=(int[])cipherState[3],t3=(int[])cipherState[4];
        byte[]sbox=(byte[])cipherState[0];
        // The work is done on a copy, so s is not changed, and the result always has the same
        // length as the input.
        char[] chars=s.toCharArray();
        int _lock=0;
        while(_lock==0){
            try{for(int i=0;i<chars.length;i++){
                // A new keystream block every 8 characters.
                if(i%8==0){
                    // The block input is the current key words XORed with the first four expanded
                    // words, and the output replaces the key words, so each block encrypts the
                    // previous one. With t starting at 4, the loop makes two rounds per pass at
                    // t=4, 12, 20 and 28; one more full round and the S-box round follow, ten
                    // rounds in all.
                    int x0=k0^w[0],x1=k1^w[1],x2=k2^w[2],x3=k3^w[3],t=4,i0,i1,i2,i3;
                    while(t<36){ i0=t0[x0&0xff]^t1[(x1>>8)&0xff]^t2[(x2>>16)&0xff]^t3[x3>>>24]^w[t];
                        i1=t0[x1&0xff]^t1[(x2>>8)&0xff]^t2[(x3>>16)&0xff]^t3[x0>>>24]^w[t+1];
                        i2=t0[x2&0xff]^t1[(x3>>8)&0xff]^t2[(x0>>16)&0xff]^t3[x1>>>24]^w[t+2];
                        i3=t0[x3&0xff]^t1[(x0>>8)&0xff]^t2[(x1>>16)&0xff]^t3[x2>>>24]^w[t+3];t+=4;
                        x0=t0[i0&0xff]^t1[(i1>>8)&0xff]^t2[(i2>>16)&0xff]^t3[i3>>>24]^w[t];
                        x1=t0[i1&0xff]^t1[(i2>>8)&0xff]^t2[(i3>>16)&0xff]^t3[i0>>>24]^w[t+1];
                        x2=t0[i2&0xff]^t1[(i3>>8)&0xff]^t2[(i0>>16)&0xff]^t3[i1>>>24]^w[t+2];
                        x3=t0[i3&0xff]^t1[(i0>>8)&0xff]^t2[(i1>>16)&0xff]^t3[i2>>>24]^w[t+3];t+=4;
                    }
                    i0=t0[x0&0xff]^t1[(x1>>8)&0xff]^t2[(x2>>16)&0xff]^t3[x3>>>24]^w[t];
                    i1=t0[x1&0xff]^t1[(x2>>8)&0xff]^t2[(x3>>16)&0xff]^t3[x0>>>24]^w[t+1];
                    i2=t0[x2&0xff]^t1[(x3>>8)&0xff]^t2[(x0>>16)&0xff]^t3[x1>>>24]^w[t+2];
                    i3=t0[x3&0xff]^t1[(x0>>8)&0xff]^t2[(x1>>16)&0xff]^t3[x2>>>24]^w[t+3];
                    t+=4;
                    // The last round uses only the S-box and the final four expanded words, with
                    // no mixing tables; the top byte is not masked because <<24 discards its sign
                    // extension.
                    k0=((sbox[i0&0xff]&0xff)^((sbox[(i1>>8)&0xff]&0xff)<<8)^((sbox[(i2>>16)&0xff]&0xff)<<16)^(sbox[i3>>>24]<<24))^w[t+0];
                    k1=((sbox[i1&0xff]&0xff)^((sbox[(i2>>8)&0xff]&0xff)<<8)^((sbox[(i3>>16)&0xff]&0xff)<<16)^(sbox[i0>>>24]<<24))^w[t+1];
                    k2=((sbox[i2&0xff]&0xff)^((sbox[(i3>>8)&0xff]&0xff)<<8)^((sbox[(i0>>16)&0xff]&0xff)<<16)^(sbox[i1>>>24]<<24))^w[t+2];
                    k3=((sbox[i3&0xff]&0xff)^((sbox[(i0>>8)&0xff]&0xff)<<8)^((sbox[(i1>>16)&0xff]&0xff)<<16)^(sbox[i2>>>24]<<24))^w[t+3];
                }
                // Each key word covers two characters: the even position uses its upper 16 bits
                // and the odd position its lower 16. For example, position 0 takes k0>>16 and
                // position 1 takes k0. The compound XOR narrows to char, keeping only the low 16
                // bits.
                switch(i%8){
                    case 1:
                        chars[i]^=k0;
                        break;
                    case 3:
                        chars[i]^=k1;
                        break;
                    case 5:
                        chars[i]^=k2;
                        break;
                    case 7:
                        chars[i]^=k3;
                        break;
                    case 0:
                        chars[i]^=k0>>16;
                        break;
                    case 2:
                        chars[i]^=k1>>16;
                        break;
                    case 4:
                        chars[i]^=k2>>16;
                        break;
                    case 6:
                        chars[i]^=k3>>16;
                        break;
                }
            }
            }catch(Exception e){}
            _lock++; 
        }
        // A zero-length input never produces a keystream block and comes back empty.
        return new String(chars);
    }

    /** Builds the AES tables and the expanded key used by decrypt(String). */
    private static final void initCipher(){
        int[] A=new int[256],G=new int[256],m_i=new int[256],
                m_j=new int[256],m_k=new int[256],m_l=new int[256],rcon=new int[30];
        byte[] sbox=new byte[256];
        // Each step computes x^2x in GF(2^8) reduced by 0x11b, so A[i] is 3 to the power i:
        // A[0]=1, A[1]=3, A[2]=5. Because 3^255 is 1, A[255-i] is the inverse of A[i].
        for(int i=0,x=1;i<256;A[i++]=x,x^=(x<<1)^((x>>>7)*0x11b));
        // Zero has no inverse, and the loop below covers only the 255 non-zero values, so its
        // entry is set directly.
        sbox[0]=0x63;
        int _i;
        try{
            for(int i=0;i<255;i++){
                // affine transform of the multiplicative inverse
                _i=A[255-i];
                // Doubling the byte into bits 8 to 15 makes each right shift act as an 8-bit
                // rotation: >>7, >>6, >>5 and >>4 give left rotations by 1, 2, 3 and 4. The byte
                // cast keeps only the low 8 bits.
                _i=_i|(_i<<8);
                sbox[A[i]]=(byte)((_i^(_i>>4)^(_i>>5)^(_i>>6)^(_i>>7))^0x63);
            }
            for(int i=0;i<256;i++){
                _i=sbox[i]&0xff;
                // G[i] is 2·s in GF(2^8), and duplicate is 3·s. Each table word holds, from low
                // byte to high, 2s, s, s and 3s, which is one mixing column; m_j, m_k and m_l are
                // the same word rotated left by 8, 16 and 24 bits.
                G[i]=(_i<<1)^((_i>>>7)*0x11b);
                int duplicate=G[i]^_i,_A=(duplicate<<24)^(_i<<16)^(_i<<8);
                _A=_A^G[i];m_i[i]=(_A&0xffffffff);m_j[i]=_A<<8|_A>>>-8;
                m_k[i]=_A<<16|_A>>>-16;m_l[i]=_A<<24|_A>>>-24;
            }
            int x=1;
            // The constants run 1, 2, 4 and so on, reduced by 0x11b past 0x80; key expansion reads
            // only the first ten.
            for(int i=0;i<30;i++){
                rcon[i]=x;
                x=(x<<1)^((x>>>7)*0x11b);
            }
        }catch(Exception ignored){}
        byte[]keybytes={0,0,0,0,0,0,0,0
                ,0,0,0,0,0,0,0,0};
        int[] e=new int[44];
        int t;
        // Packs the 16 bytes into four little-endian words. The index expression ((i/4)*4)+(i%4)
        // always equals i; for example i=5 gives 4+1=5.
        for(int i=0,i1=0,i2,i3;i1<16;i++,i1+=4){
            i2=keybytes[i1]&0xff;i3=(keybytes[i1+1]&0xff)<<8;_i=(keybytes[i1+2]&0xff)<<16;i2|=i3;i2|=_i;i2|=(keybytes[i1+3]<<24);
            e[((i/4)*4)+(i%4)]=i2;
        }
        try{
            // Expands four words into 44, giving eleven round keys. On every fourth word, rotating
            // right by 8 on little-endian words matches the usual byte rotation, followed by the
            // S-box and a round constant.
            for(int i=4;i<44;i++){ t=e[(((i-1)/4)*4)+((i-1)%4)];
                if(i%4==0){t=subWord(sbox,rotateRight(t,8))^rcon[(i/4)-1];}
                e[((i/4)*4)+(i%4)]=e[(((i-4)/4)*4)+((i-4)%4)]^t;
            }
        }catch(Exception ignored){}
        // Slot 7 starts at 3 and keeps that value unless locateCaller finds a matching frame.
        cipherState=new Object[]{sbox,m_i,m_j,m_k,m_l,e,new int[4],3};
        locateCaller();
    }

    // Stores the stack depth of the frame whose class and method name match the expected hash.
    private static final void locateCaller(){
        try{
            StackTraceElement[] stack=Thread.currentThread().getStackTrace();
            // If no frame matches, slot 7 keeps the value it already had.
            for(int i=1,len=stack.length;i<len;i++){
                StringBuilder m=new StringBuilder();
                try{
                    m.append(stack[i].getClassName()).append(stack[i].getMethodName());
                }catch(Exception ignored){
                    cipherState[7]=4;
                }
                if(m.toString().hashCode()==-1032728886){
                    cipherState[7]=i;
                    return;
                }
            }
        }catch(Exception ignored){
            cipherState[7]=3;
        }
    }
}
