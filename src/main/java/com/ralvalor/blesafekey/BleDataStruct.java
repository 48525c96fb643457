/*
 * Fixed 512-byte accumulator for reassembled packet payloads. appendData writes at dataPos and
 * advances both the position and the length. getData and getDataBuf read from the start of the
 * buffer. clearDataBuf resets the counters for the next message without zeroing the bytes.
 */
package com.ralvalor.blesafekey;

public class BleDataStruct {
	byte[] dataBuf;
	int dataLen;
	int dataPos;
	boolean inUse;
	
	public BleDataStruct()
	{
		dataBuf = new byte[BleConstParam.BLE_TRS_PROTOCOL_SIZE];
		dataLen = 0;	
		dataPos = 0;
		inUse = false;
	}
	
	public int getDataPos()
	{
		return dataPos;
	}
	
	public void setDataPos(int nCurPos)
	{
		dataPos = nCurPos;
	}
	
	public int getDataLen()
	{
		return dataLen;
	}
	
	public void setDataLen(int nDataLen) {
		dataLen = nDataLen;
	}	

	public boolean getInUse()
	{
		return inUse;
	}
	
	public void setInUse(boolean bInUse)
    {
		inUse = bInUse;
	}	

	/**
	 * Returns XKR_INVALID_PARA and copies nothing for an empty source, a slice outside data, or an
	 * append that would pass 512 bytes.
	 */
	public int appendData(byte[] data, int nPos, int nLen) {
		if (data == null || data.length <= 0)
			return BleErrID.XKR_INVALID_PARA;

		if (nPos < 0 || nLen < 0 || nPos > data.length || nLen > data.length - nPos)
			return BleErrID.XKR_INVALID_PARA;

		if ((dataLen + nLen) > BleConstParam.BLE_TRS_PROTOCOL_SIZE
				|| dataPos < 0 || (dataPos + nLen) > dataBuf.length)
			return BleErrID.XKR_INVALID_PARA;		
			
		System.arraycopy(data, nPos, dataBuf, dataPos, nLen);
		dataPos += nLen;
		dataLen += nLen;
		
		return BleErrID.XKR_OK;
	}
		

	public void clearDataBuf() {
		dataPos = 0;
		dataLen = 0;
		inUse = false;
	}
	
	public int getLength() {
		return dataLen;
	}

	public byte[] getData() {
		// Returns a fresh copy, or null when nothing has been appended.
		if (dataLen <= 0)
			return null;

		byte[] tmpByte = new byte[dataLen];
		System.arraycopy(dataBuf, 0, tmpByte, 0, dataLen);
		
		return tmpByte;
	}
	
	/**
	 * Copies nLen bytes from the start of the buffer into pData at offset nPos.
	 */
	public int getDataBuf(byte[] pData, int nPos, int nLen) {
		
		if(pData==null || pData.length<nLen)
		{
			return BleErrID.XKR_INVALID_PARA;
		}
		
		if(nLen>dataLen)
		{
			return BleErrID.XKR_INVALID_PARA;
		}
		
		System.arraycopy(dataBuf, 0, pData, nPos, nLen);

		return BleErrID.XKR_OK;
	}
}
