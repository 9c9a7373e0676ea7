/*
 * Holds the download progress of one work: its ncode, downloaded count, maximum, date and size.
 */
package mhe.mhenv_ymo;

//---------------------------------------------------------------------------
// ダウンロード処理用パラメータ
//---------------------------------------------------------------------------
public class down_info
{
	String	ncode = "";
	int		download_num = -1;
	int		max_num = -1;
	long	date = 0;
	long 	size = 0;
}
