/*
 * Exposes secure-element card operations through a CoverCard created with each TMCAPI instance:
 * device info, files, certificates, key storage, and RSA, SM2, SM4 and SM1 calls. PIN methods add
 * one step of their own: the caller's role must be in a fixed set and is then replaced by card
 * role 1 before forwarding. Read methods pass a fresh com.ralvalor.cc structure to the card and
 * copy fixed-size fields back into the caller's SafeKey object. Write methods build the cc
 * structure from the caller's fields first.
 */
package com.ralvalor.tmc;

import android.content.Context;

import com.lanbemex.model.Card;
import com.ralvalor.SafeKey.XDJA_DEVINFO;
import com.ralvalor.SafeKey.XDJA_FILE;
import com.ralvalor.SafeKey.XDJA_RSA_PRIKEY;
import com.ralvalor.SafeKey.XDJA_RSA_PUBKEY;
import com.ralvalor.SafeKey.XDJA_SM2_PARAM;
import com.ralvalor.SafeKey.XDJA_SM2_PRIKEY;
import com.ralvalor.SafeKey.XDJA_SM2_PUBKEY;
import com.ralvalor.cc.BaseCard;
import com.ralvalor.cc.CoverCard;

import java.util.HashSet;
import java.util.Set;

/**
 * Thin adapter over CoverCard: each method forwards to coverCard and returns its status code. SafeKey
 * structures are converted to and from their com.ralvalor.cc counterparts, and are filled in only when
 * the status is 0.
 */
public class TMCAPI extends BaseCard{

	/**
	 * Returned by the four PIN methods for a role outside mRoleSet, before coverCard is called;
	 * every other status comes from CoverCard.
	 */
	public static final int XKR_NO_ROLE = -6;
	public static final int SIGN_HASH  = 0;
	public static final int SIGN_NOHASH = 1;

	/**
	 * Created together with this object, so two TMCAPI instances never share a CoverCard.
	 */
	private CoverCard coverCard = new CoverCard();
	
	/**
	 * Roles the PIN methods accept: 1 to 5 and 17. It is filled once by the constructor and never
	 * changed by this class.
	 */
	private Set<Integer> mRoleSet; 
	
	public TMCAPI() 
	{
		mRoleSet = new HashSet<Integer> ();
		mRoleSet.add(1);
		mRoleSet.add(2);
		mRoleSet.add(3);
		mRoleSet.add(4);
		mRoleSet.add(5);
		mRoleSet.add(17);
		
	}
	
	/**
	 * Raw APDUs pass straight through with no role check; the response lands in recv and rlen as
	 * CoverCard fills them.
	 */
	public int SendAPDU(byte[] send, int slen, byte[] recv, int[] rlen)
	{
		return coverCard.SendAPDU(send, slen, recv, rlen);
	}

	public void SetLogFlag(boolean flag)
	{
		coverCard.SetLogFlag(flag);
	}
	
	public String GetOtiType ()
	{
		return coverCard.GetOtiType();
	}
	
	public void OpenSEService(Context context,Card.SCSupported scSupported) 
	{
		coverCard.OpenSEService(context, scSupported);
	}
	
	public void CloseSEService ()
	{
		coverCard.CloseSEService();
	}
	
	public int VerifyPIN(int role, byte[] key, int keyLen)
	{
		// For example, role 6 returns XKR_NO_ROLE (-6) without reaching the card, while role 17 is
		// verified against card role 1.
		if(mRoleSet.contains(role) == false)
		{
			return XKR_NO_ROLE;
		}

		// any accepted role is mapped to card role 1
		return coverCard.VerifyPIN(1, key, keyLen);
	}
	
	public int GetPINTryCount (int role)
	{
		if(mRoleSet.contains(role) == false)
		{
			return XKR_NO_ROLE;
		}
		
		// Every accepted role asks for card role 1's count, so roles 2 and 17, for instance, get
		// the same number back.
		return coverCard.GetPINTryCount(1);
	}

	public int ChangePIN(int  role, byte[]  oldPIN, int  oldLEN, byte[]  newPIN, int newLEN)
	{
		if(mRoleSet.contains(role) == false)
		{
			return XKR_NO_ROLE;
		}

		return coverCard.ChangePIN(1, oldPIN, oldLEN, newPIN, newLEN);
	}
	
	public int ReloadPIN(int role, byte[] key, int keyLen, byte[] pin, int pinLen)
	{
		if(mRoleSet.contains(role) == false)
		{
			return XKR_NO_ROLE;
		}

		// The public name is ReloadPIN, but it forwards to CoverCard's UnlockPIN with the same key
		// and PIN arguments, after mapping the role to 1.
		return coverCard.UnlockPIN(1, key, keyLen, pin, pinLen);
	}
	
	public int GenRandom(int len, byte [] buf)
	{
		return coverCard.GenRandom(len, buf);
	}
	
	public int GetDevInfo(XDJA_DEVINFO dev)
	{
		com.ralvalor.cc.XDJA_DEVINFO di = new com.ralvalor.cc.XDJA_DEVINFO();
		// The caller's dev is only written when the card returns 0; on any other status it is left
		// untouched.
		int siz,ret = coverCard.GetDevInfo(di);
		if ( ret == 0 )
		{
			// Each string is copied up to the shorter of its length and the destination array. For
			// example, a 20-character card id into a 16-byte cardid copies 16 bytes, and
			// destination bytes beyond the copied length keep their previous contents.
			siz = di.getCardId().length() < dev.cardid.length ? di.getCardId().length():dev.cardid.length;
			System.arraycopy(di.getCardId().getBytes(),0,dev.cardid,0,siz);
			siz = di.getCosVersion().length() < dev.cosver.length ? di.getCosVersion().length():dev.cosver.length;
			System.arraycopy(di.getCosVersion().getBytes(),0,dev.cosver,0,siz);
			dev.cardtype=di.getCardType();
		}
		return ret;
	}

	public int CreateFile(XDJA_FILE file)
	{
		// The caller's descriptor fields are passed into a new cc file descriptor, which is what
		// CoverCard receives.
		com.ralvalor.cc.XDJA_FILE loc = new com.ralvalor.cc.XDJA_FILE(file.id,file.type,file.room,file.read_Acl,file.write_Acl,file.use_Acl);
		return coverCard.CreateFile(loc);
	}
	public int DeleteFile(byte[] id)
	{
		return coverCard.DeleteFile(id);
	}
	public int GetFileInfo(byte[] id, XDJA_FILE file)
	{
		com.ralvalor.cc.XDJA_FILE ccfile = new com.ralvalor.cc.XDJA_FILE();
		int ret = coverCard.GetFileInfo(id, ccfile);
		if ( ret == 0 )
		{
			// Only the first 2 bytes of the id are copied back, so file.id must hold at least 2
			// bytes.
			System.arraycopy(ccfile.id,0,file.id,0,2);
			file.type=ccfile.type;
			file.room=ccfile.room; 
			file.read_Acl=ccfile.read_Acl;
			file.write_Acl=ccfile.write_Acl;
			file.use_Acl=ccfile.use_Acl;
		}
		return ret;
	}
	public int SelectFile(byte[] fid)
	{
		return coverCard.SelectFile(fid);
	}
	public int ReadFile(byte[] fid, int pos, int rlen, byte[] out)
	{
		return coverCard.ReadFile(fid, pos, rlen, out);
	}
	
	public int WriteFile(byte[] id, int pos, int wlen, byte[] data)
	{
		return coverCard.WriteFile(id, pos, wlen, data);
	}
	public int ReadCert(byte[] fid, byte[] cert, int[] certlen)
	{
		return coverCard.ReadCert(fid, cert, certlen);
	}
	public int WriteCert(byte[] fid, byte[] cert, int certlen)
	{
		return coverCard.WriteCert(fid, cert, certlen);
	}
	public int ReadRsaPubKey(byte[] id, XDJA_RSA_PUBKEY key)
	{
		com.ralvalor.cc.XDJA_RSA_PUBKEY rsapub = new com.ralvalor.cc.XDJA_RSA_PUBKEY();
		int ret = coverCard.ReadRsaPubKey(id, rsapub);
		if ( ret == 0 )
		{
			key.bits=rsapub.bits;
			key.e=rsapub.e;
			// The full 256-byte modulus is copied whatever bits says, so key.m must be at least
			// 256 bytes long even for smaller keys.
			System.arraycopy(rsapub.m,0,key.m,0,256);
		}
		return ret;
	}
	public int WriteRsaPubKey(byte[] id, XDJA_RSA_PUBKEY key)
	{
		com.ralvalor.cc.XDJA_RSA_PUBKEY rsapub = new com.ralvalor.cc.XDJA_RSA_PUBKEY(key.bits,key.m,key.e);
		return coverCard.WriteRsaPubKey(id, rsapub);
	}
	public int WriteRsaPriKey(byte[] id, XDJA_RSA_PRIKEY key)
	{
		com.ralvalor.cc.XDJA_RSA_PRIKEY rsapri = new com.ralvalor.cc.XDJA_RSA_PRIKEY(key.bits,key.p,key.q,key.dp,key.dq,key.ce);
		return coverCard.WriteRsaPriKey(id, rsapri);
	}
	public int ReadSm2PubKey(byte[] id, XDJA_SM2_PUBKEY key)
	{
		com.ralvalor.cc.XDJA_SM2_PUBKEY sm2pub = new com.ralvalor.cc.XDJA_SM2_PUBKEY();
		int ret = coverCard.ReadSm2PubKey(id, sm2pub);
		if ( ret == 0 )
		{
			// X and Y are copied as 32 bytes each, so both caller arrays must hold at least 32
			// bytes.
			System.arraycopy(sm2pub.x,0,key.x,0,32);
			System.arraycopy(sm2pub.y,0,key.y,0,32);
		}
		return ret;
	}
	public int WriteSm2PubKey(byte[] id, XDJA_SM2_PUBKEY key)
	{
		com.ralvalor.cc.XDJA_SM2_PUBKEY sm2pub = new com.ralvalor.cc.XDJA_SM2_PUBKEY(key.x,key.y);
		return coverCard.WriteSm2PubKey(id, sm2pub);
	}
	public int WriteSm2PriKey(byte[] id, XDJA_SM2_PRIKEY key)
	{
		com.ralvalor.cc.XDJA_SM2_PRIKEY sm2pri = new com.ralvalor.cc.XDJA_SM2_PRIKEY(key.d);
		return coverCard.WriteSm2PriKey(id, sm2pri);
	}
	public int RSAPubKeyCalc(byte[] id, int bits, byte[] dat, int siz, byte[] out, int[] oiz)
	{
		return coverCard.RSAPubKeyCalc( id,  bits, dat,  siz,  out,  oiz);
	}
	public int RSAPriKeyCalc(byte[] id, int bits, byte[] dat, int siz, byte[] out, int[] oiz)
	{
		return coverCard.RSAPriKeyCalc( id,  bits, dat,  siz,  out,  oiz);
	}
	
	
	public int RSASign(byte[] id, int bits, int datatype, byte[] dat, int diz, byte[] sig, int[] siz)
	{
		return coverCard.RSASign(id,bits,datatype,dat,diz,sig,siz);
	}
	public int RSASignVerify(byte[] id, int bits, int datatype, byte[] dat, int diz, byte[] sig, int siz)
	{
		return coverCard.RSASignVerify(id,bits,datatype,dat,diz,sig,siz);
	}
	public int GenRSAKeyPair(int bits, byte[] pubfid, byte[] prifid)
	{
		return coverCard.GenRSAKeyPair(bits,pubfid,prifid);
	}
	public int GenSM2KeyPair(byte[] pubfid, byte[] prifid)
	{
		return coverCard.GenSM2KeyPair(pubfid,prifid);
	}
	public int SetSM2Id(byte[] sm2id, int len)
	{
		return coverCard.SetSM2Id(sm2id,len);
	}
	public int GetSM2Id(byte[] sm2id, int[] len)
	{
		return coverCard.GetSM2Id(sm2id,len);
	}
	public int SetSM2Param(XDJA_SM2_PARAM sm2param)
	{
		com.ralvalor.cc.XDJA_SM2_PARAM param = new com.ralvalor.cc.XDJA_SM2_PARAM(sm2param.p, sm2param.a, sm2param.b, sm2param.n, sm2param.x, sm2param.y);
		return coverCard.SetSM2Param(param);
	}
	public int GetSM2Param(XDJA_SM2_PARAM sm2param)
	{
		com.ralvalor.cc.XDJA_SM2_PARAM param= new com.ralvalor.cc.XDJA_SM2_PARAM();
		int ret = coverCard.GetSM2Param(param);
		if ( ret == 0 )
		{
			// Each of the six curve parameters is copied as 32 bytes, so every array in sm2param
			// must be at least that long or arraycopy throws.
			System.arraycopy(param.p,0,sm2param.p,0,32);
			System.arraycopy(param.a,0,sm2param.a,0,32);
			System.arraycopy(param.b,0,sm2param.b,0,32);
			System.arraycopy(param.n,0,sm2param.n,0,32);
			System.arraycopy(param.x,0,sm2param.x,0,32);
			System.arraycopy(param.y,0,sm2param.y,0,32);
		}
		return ret;
	}
	public int SM2Encrypt(byte[] id, byte[] in, int ilen, byte[] out, int[] olen)
	{
		return coverCard.SM2Encrypt(id, in, ilen, out, olen);
	}
	public int SM2Decrypt(byte[] id, byte[] in, int ilen, byte[] out, int[] olen)
	{
		return coverCard.SM2Decrypt(id, in, ilen, out, olen);
	}
	/**
	 * Signing names two key files, pid and sid, while SM2SignVerify below takes only pid; flag and
	 * the data pass through unchanged.
	 */
	public int SM2Sign(byte[] pid, byte[] sid, int flag, byte[] dat, int diz, byte[] sig, int[] siz)
	{
		return coverCard.SM2Sign(pid, sid, flag, dat, diz, sig, siz);
	}
	public int SM2SignVerify(byte[] pid, int flag, byte[] dat, int diz, byte[] sig, int siz)
	{
		return coverCard.SM2SignVerify( pid, flag, dat, diz, sig, siz);
	}
	/**
	 * SM4 reports its output length through outLen, whereas SM1 and SM1KEY below return only the
	 * status and take no length output.
	 */
	public int SM4(byte[] dataIn, int dataLen, int flag, byte[] dataOut, int[] outLen, byte kID, byte[] IV)
	{
		return coverCard.SM4(dataIn,dataLen,flag,dataOut,outLen,kID,IV);
	}
	public int SM1(byte[] dataIn, int dataLen, int flag, byte[] dataOut, byte kID, byte[] IV)
	{
		return coverCard.SM1(dataIn,dataLen,flag,dataOut,kID,IV);
	}
	public int SM1KEY(byte[] key,byte[] dataIn,int dataLen,int flag,byte[] dataOut,byte[] IV)
	{
		return coverCard.SM1KEY(key,dataIn,dataLen,flag,dataOut,IV);
	}
	
}
