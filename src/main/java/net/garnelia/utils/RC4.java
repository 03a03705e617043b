package net.garnelia.utils;

/**
 * RC4
 * Pure java implementation of RC4.
 */

public class RC4 {
    byte[] stateBox; //permutation of all 256 byte values
    int keyIndex, outputIndex; //the j and i indices of the RC4 algorithm

    public RC4(){
    }

    public RC4(byte[] key){
        init(key, 0, key.length);
    }

    public void init(byte[] key, int offset, int len){
        //start with the identity permutation
        stateBox = new byte[256];
        for (outputIndex = 0; outputIndex < 256; outputIndex++){
            stateBox [outputIndex] = (byte) outputIndex;
        }

       //permute box using the value inside key
       int index = 0;
       keyIndex = index;
        for (outputIndex = 0; outputIndex < 256; outputIndex++){
            //the key is cycled if it is shorter than 256 bytes
            keyIndex = ( keyIndex + key[offset + ( outputIndex % len)] + stateBox[outputIndex] ) &255;
            //swap the entries at outputIndex and keyIndex
            byte temp = stateBox[outputIndex];
            stateBox[outputIndex] = stateBox[keyIndex] ;
            stateBox[keyIndex] = temp;
        }
        //restart iterator index to 0 for encrypting process
        keyIndex = outputIndex = 0;
    }

    public void update(byte[] input, int offset, int outputLength, byte[] output, int outputOffset){
        int maxLength = offset + outputLength;

        for (int i = offset; i < maxLength; i++){
            //advance both indices, wrapping at 256
            outputIndex = ( outputIndex + 1) &255;
            keyIndex =  ( keyIndex +stateBox[outputIndex] ) & 255;
            //swap the entries at outputIndex and keyIndex
            byte dataByte = stateBox[outputIndex];
            stateBox[outputIndex] = stateBox[keyIndex];
            stateBox[keyIndex] = dataByte;

            int boxIndex = ( stateBox[outputIndex]+dataByte) & 255;
            //xor the input with the keystream byte
            output[outputOffset++] = (byte)(input[i] ^ stateBox[boxIndex]);
        }
    }
}
