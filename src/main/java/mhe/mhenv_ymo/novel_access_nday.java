package mhe.mhenv_ymo;

import android.content.Context;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;

public class novel_access_nday
{
static String get_ncode(String ncode)
	{
		try
		{
			return ncode.substring(novel_access.novel_ncode[22].length());
		}catch(Exception e){System.out.println("ncode change error:"+ncode);}

		return null;
	}

static String get_ncode_page_url(int serv,String arg,String ncode)
	{
		return "https://novel.daysneo.com/works/"+(get_ncode(arg))+".html";
	}

static String get_review_url(book_info bi)
	{
		return "https://novel.daysneo.com/works/"+get_ncode(bi.ncode)+".html";
	}

static String get_kansou_url(book_info bi)
	{
		return "https://novel.daysneo.com/works/"+get_ncode(bi.ncode)+".html";
	}

static String get_writter_url(book_info bi)
	{
		return "https://novel.daysneo.com/author/"+get_ncode(bi.writter_id)+"/";
	}

static int get_sakuhin_info(book_info bi)
	{

		System.out.println("get sakuhin info:"+bi.ncode);
		String url="https://novel.daysneo.com/works/"+get_ncode(bi.ncode)+".html";
		byte []b=http_access.get_url_page_sub(url,http_access.ua_pc,true);
		String bd=null;
		try{
			bd=new String(b,"UTF-8");
		}catch(Exception e){System.out.println("get ncode page error:"+e);return -1;}


		int i,i2,st;

    	htmlConvert conv=new htmlConvert();

		String genru="";
		int pos=0;

      	//連載中
		pos=bd.indexOf("<dt>執筆状況</dt><dd>");
		if(pos<0)
		{
			System.out.println("not found jyoutai");
			return -1;
		}

		pos+=17;
		int pos2=bd.indexOf("</dd>",pos);
		if(pos2<0)
		{
			System.out.println("not found jyoutai3");
			return -1;
		}

		if(bd.substring(pos,pos2).indexOf("中")>=0)
		{
			bi.novel_type=1;
			bi.novel_end=1;
		}
		else
		{
			bi.novel_type=1;
			bi.novel_end=0;
		}
        
		//genru
		pos=bd.indexOf("<dt>種類</dt><dd>",pos2);
		if(pos<0)
		{
			System.out.println("not found genru");
			return -1;
		}

		pos+=15;
		pos2=bd.indexOf("</dd>",pos);
		if(pos2<0)
		{
			System.out.println("not found genru2");
			return -1;
		}

		genru=genru+bd.substring(pos,pos2);
        

		pos=bd.indexOf("<dt>ジャンル</dt><dd>",pos2);
		if(pos<0)
		{
			System.out.println("not found genru3");
			return -1;
		}

		pos+=17;
		pos2=bd.indexOf("</dd>",pos);
		if(pos2<0)
		{
			System.out.println("not found genru4");
			return -1;
		}

		genru=genru+bd.substring(pos,pos2);
        
		pos=bd.indexOf("<dt>タグ</dt><dd>",pos2);
		if(pos<0)
		{
			System.out.println("not found tag");
			return -1;
		}

		pos+=15;
		pos2=bd.indexOf("</dd>",pos);
		if(pos2<0)
		{
			System.out.println("not found tag2");
			return -1;
		}

		genru=genru+bd.substring(pos,pos2);

		if(genru.indexOf("ファンタジー")>=0)
		{
			bi.genre=5;
		}
		else if(genru.indexOf("SF")>=0 || genru.indexOf("ＳＦ")>=0)
		{
			bi.genre=6;
		}
		else if(genru.indexOf("ラブコメ")>=0)
		{
			bi.genre=2;
		}
		else if(genru.indexOf("ホラー")>=0)
		{
			bi.genre=7;
		}
        else if(genru.indexOf("恋愛")>=0)
		{
			bi.genre=2;
		}
        else if(genru.indexOf("ミステリー")>=0)
		{
			bi.genre=4;
		}
        else if(genru.indexOf("歴史")>=0)
		{
			bi.genre=3;
		}
        else if(genru.indexOf("エッセイ")>=0)
		{
			bi.genre=14;
		}
		else
		{
			bi.genre=15;
		}

		System.out.println("genre:"+genru+" "+bi.genre);
        
        tag_access.set_tag_string(genru,bi,false);
        
		//mojisu
		st=pos;

		pos=bd.indexOf("<dt>総文字数</dt><dd>",st);
		if(pos<0)
		{
			System.out.println("not found mojisu");
			return -1;
		}

		pos+=17;
		pos2=bd.indexOf("文字</dd></dl>",pos);
		if(pos2<0)
		{
			System.out.println("not found mojisu3");
			return -1;
		}
		String mojisu=bd.substring(pos,pos2).replace(",","").replace(" ","").replace("　","");

		try{
			bi.novel_length=Integer.parseInt(mojisu);
		}catch(Exception e){System.out.println("mojisu error:"+mojisu);return -1;}

		//update
		pos=bd.indexOf("<dt>最終更新日</dt><dd>",pos);
		if(pos<0)
		{
			System.out.println("not found kousinbi");
			return -1;
		}

		pos+=18;
		pos2=bd.indexOf("</dd>",pos);
		if(pos2<0)
		{
			System.out.println("not found kousinbi3");
			return -1;
		}

		String dt=null;
		int pro=0;
		try
		{
			dt=bd.substring(pos,pos2);

			System.out.println("date:"+dt);
			
			int pao=dt.indexOf("年");
			int year=Integer.parseInt(dt.substring(0,pao));
			pro=pao+1;
			pao=dt.indexOf("月",pro);
			int month=Integer.parseInt(dt.substring(pro,pao))-1;
			pro=pao+1;
			pao=dt.indexOf("日",pro);

			int day=Integer.parseInt(dt.substring(pro,pao));
			pro=pao+2;
			pao=dt.indexOf(":",pro);
			int hour=Integer.parseInt(dt.substring(pro,pao));
			pro=pao+1;
			int minutes=Integer.parseInt(dt.substring(pro));

			Calendar now=Calendar.getInstance();
			now.set(Calendar.MILLISECOND,0);

			now.set(year,month,day,hour,minutes,0);

			bi.novel_update=now.getTimeInMillis();
		}catch(Exception e){System.out.println("get update error 10:"+dt+" "+e);return -1;}


		//point
		pos=bd.indexOf("<dt>ファンレター数</dt><dd>",pro);
		if(pos<0)
		{
			System.out.println("not found point");
			return -1;
		}

		pos+=20;
		pos2=bd.indexOf("</dd>",pos);
		if(pos2<0)
		{
			System.out.println("not found point3");
			return -1;
		}
		String points=bd.substring(pos,pos2).replace(",","").replace(" ","").replace("　","");;

		try{
			bi.all_point=Integer.parseInt(points);
		}catch(Exception e){System.out.println("point error:"+points);return -1;}

      	//title
		pos=bd.lastIndexOf("<p><strong class=\"f120\">",pos);
		if(pos<0)
		{
			System.out.println("not found title");
			return -1;
		}

		pos+=24;
		pos2=bd.indexOf("</strong></p>",pos);
		if(pos2<0)
		{
			System.out.println("not found title4");
			return -1;
		}

		bi.title = html_decode.decode_special_char(http_access.del_kakko(bd.substring(pos,pos2)));

		//writter
		pos=bd.indexOf("<p><a href=\"/author/",pos);
		if(pos<0)
		{
			System.out.println("not found writter id");
			return -1;
		}

		pos+=20;
		pos2=bd.indexOf("/\">",pos);
		if(pos2<0)
		{
			System.out.println("not found writter id2");
			return -1;
		}

		bi.writter_id=novel_access.novel_ncode[22]+bd.substring(pos,pos2);

		pos=pos2+3;
		pos2=bd.indexOf("</a>",pos);
		if(pos2<0)
		{
			System.out.println("not found writter id2");
			return -1;
		}

		bi.writter=html_decode.decode_special_char(http_access.del_kakko(bd.substring(pos,pos2)));


		bi.info_text="";
		st=0;
		//あらすじ

		i=bd.indexOf("<p class=\"readmore\">",st);
		if(i<0)
		{
			System.out.println("comment error");
			return -1;
		}

		i+=20;

		i2=bd.indexOf("</p>",i);
		if(i2<0)
		{
			System.out.println("arasuji error2");
			return -1;
		}

		String t3=bd.substring(i,i2);
		t3=t3+"\n";
		String txt=conv.format_aozora(t3,"");
		if(txt==null)
		{
			System.out.println("format html error info text");
			return -1;
		}
		bi.info_text=txt;

		return 1;
	}

static int get_arasuji(book_info bi)
	{
		return get_sakuhin_info(bi);
	}

static int get_rensai(book_info bi)
	{
		return get_sakuhin_info(bi);
	}

static String [] get_ncode_download_page(String serv,String ncode)
	{
		System.out.println("get ncode download page serv:"+serv+" "+ncode);
		book_info bi_work=new book_info();

		bi_work.ncode=ncode;

		int ir=get_sakuhin_info(bi_work);
		if(ir<0)
		{
			System.out.println("get ncode downoad page error:"+ncode);
			return null;
		}

		String ret[]=new String[5];
		ret[0]="dummy_url";
		ret[1]=bi_work.title;
		ret[2]=bi_work.writter;
		ret[3]=bi_work.info_text;
		ret[4]=bi_work.writter_id;

		return ret;
	}

static String []get_download_list(book_info bi,String serv)
	{
		System.out.println("get downoad list :"+bi.ncode);

		String url="https://novel.daysneo.com/works/"+(get_ncode(bi.ncode)+".html");

		byte []b=http_access.get_url_page_sub(url,http_access.ua_pc,true);

		String bd=null;
		try{
			bd=new String(b,"UTF-8");
		}catch(Exception e){System.out.println("get ncode page error:"+e);return null;}

		String st[]=new String[10000];

        int count=0;
        
		htmlConvert c=new htmlConvert();
        
		int pro=0;

      	int i=bd.indexOf("<img src=\"https://img-novel.daysneo.com/work/thumb_");
    	if(i<0)
		{
			System.out.println("hyousi error");
			return null;
		}

        i+=51;
        
        int i2=bd.indexOf("\">",i);
        if(i2<0)
        {
        	System.out.println("hyousi error2");
			return null;
        }
        
		String hyousi=bd.substring(i,i2)+"\n";

		i=bd.lastIndexOf("<div class=\"contents\">");
		if(i<0)
		{
			System.out.println("download list error "+(pro+10));
			return null;
		}

		pro=i;

		String lasts=""; 
        
 		while(pro>0)
		{

			i=bd.indexOf("<li><a href=\"/works/episode/",pro);
	    	if(i<0)
			{
				break;
			}

			i+=28;
			
			i2=bd.indexOf(".html\"><span>",i);
			if(i2<0)
			{
				System.out.println("novel day wa title error 1");
				break;
			}

			String no=bd.substring(i,i2);
			
			i=i2+13;

			i2=bd.indexOf("</span><span class=\"date\">",i);
			if(i2<0)
			{
				System.out.println("novel day wa title error 1");
				break;
			}

			String title=bd.substring(i,i2);
			title=c.format_aozora(title,"");
			if(title==null)
			{
				title="a null";
			}
            
			i=i2+26;

			i2=bd.indexOf("</span></a></li>",i);
			if(i2<0)
			{
				System.out.println("novel day update time error");
				break;
			}

			String time=bd.substring(i,i2);

            String h4="a null";
            
			i=bd.lastIndexOf("<h4>",i2);

            if(i>0 && i>pro)
            {
            	i=i+4;
                
            	int h4_end=bd.indexOf("</h4></li>",i);

            	if(h4_end>0)
                {
            		String h4t=bd.substring(i,h4_end);
                	h4t=c.format_aozora(h4t,"");
                	if(h4t!=null)
                    	h4=h4t;
                }
                else h4="";
            }
            else h4="";
            
            
			st[count]=no+' '+title;
            if(h4.length()>0)
            	st[count]=st[count]+'\u0000'+h4;
           
            lasts=lasts+' '+time;
            
            count++;
            
			if(count>=10000)
			{
				System.out.println("ret max over:"+count);
				break;
			}
            
			pro=i2;
		}

		// episodes start at index 10
		String ret[]=new String[10+count];

        int i3;
		for(i3=0;i3<count;i3++)
		{
			ret[i3+10]=st[i3];
		}

		ret[0]="dummy_url";
        ret[1]=hyousi;
		ret[5]=lasts;

		System.out.println("downoad count:"+count+" "+ret[5]);

		return ret;
	}


static String img_change(String txt,String ncode,String filename)
	{
		String dir;

        int slash = filename.lastIndexOf("/");
		if (slash<0)return txt;
		dir = filename.substring(0, slash);
        
		for(;;)
		{
			int i=txt.indexOf("<img src=\"");
			if(i<0)break;

        	i+=10;
            
			int i2=txt.indexOf("\"",i);
			if(i2<0)break;

			int i3=txt.indexOf(">",i2);
			if(i3<0)break;
            
			String urls=txt.substring(i,i2);

			slash=urls.lastIndexOf("/");
			if(slash<0)return txt;

			int dot;
			dot = urls.indexOf(".", slash + 1);
			if (dot < 0) return txt;

			String wname=ncode+"_"+urls.substring(slash + 1, dot)+".jpg";
            
			if (http_access.get_url_page_to_sd_location(urls, dir + "/.download_pic.jpg") < 0)
			{
				System.out.println("sasie download error:" + urls);
				return txt;
			}
            
            File s=new File(dir + "/.download_pic.jpg");
            File d=new File(dir + "/"+wname);

            if(s.exists() && s.length()>1)
            {
            	d.delete();
	            s.renameTo(d);
            }
			System.out.println("img download:" + urls + " to " + (dir + "/" + wname));

            
			txt=txt.substring(0,i-10)+"［＃挿絵（"+wname+"）入る］"+txt.substring(i3+1);
		}


		return txt;
	}


static String get_gaiji_icon(String urls,String ncode,String filename)
	{
		String dir;

        int slash = filename.lastIndexOf("/");
		if (slash<0)return null;
		dir = filename.substring(0, slash);
        
			slash=urls.lastIndexOf("/");
			if(slash<0)return null;

			int dot;
			dot = urls.indexOf(".", slash + 1);
			if (dot < 0) return null;

			String wname=ncode+"_"+urls.substring(slash + 1, dot)+".png";
            
            String localname=dir + "/"+wname;
            
            // reuse an icon downloaded within the last day
            File f=new File(localname);
            if(f.exists())
            {
            	Calendar cal=Calendar.getInstance();
            	if(f.lastModified()>cal.getTimeInMillis()-24*60*60*1000)
                {
                	System.out.println("cash hit!!:"+localname);
	            	return "［＃外字（"+wname+ "、横２０×縦２０）入る］";
                }
            }
            
			if (http_access.get_url_page_to_sd_location(urls, dir + "/.download_pic.jpg") < 0)
			{
				System.out.println("icon download error:" + urls);
				return null;
			}
            
            File s=new File(dir + "/.download_pic.jpg");
            File d=new File(dir + "/"+wname);

            if(s.exists() && s.length()>1)
            {
            	d.delete();
	            s.renameTo(d);
            }
			System.out.println("icon download:" + urls + " to " + (dir + "/" + wname));

			return "［＃外字（"+wname+ "、横２０×縦２０）入る］";
	}

static int word_count(String txt,String srch,int st,int is)
	{
		int ret=0;
        
        for(;;)
        {
        	int p=txt.indexOf(srch,st);
           	
            if(p<0 || p>=is)break;
            
            ret++;
            st=p+srch.length();
        }
        
		return ret;
	}

static int search_div_end(String txt,int st)
	{

		int nest=0;
        int r=st;

		for(;;)
		{
        	nest++;
			
			r=txt.indexOf("</div>",r);
			if(r<0)
			{
				return -1;
			}

			r+=6;

            int open_div=word_count(txt,"<div",st,r)+1;

            System.out.println("nest:"+nest+" c:"+open_div);
            
            if(open_div==nest)return r;
            
			if(r>=txt.length()-1)
				return -1;
		}
	}


static String change_chat(String txt,String ncode,String filename)
	{
		int pro=0;
       
		while(true)
		{
    		int i=txt.indexOf("<div class=\"fRight balloon",pro);

			if(i<0)break;

    		i+=26;

            
            int i3=txt.indexOf("\">",i)+2;
			int end=search_div_end(txt,i3);
			if(end<0)
			{
				break;
			}

            String txt_body=txt.substring(i3,end);

			i=txt.lastIndexOf("<img src=\"https://img-novel.daysneo.com/icon/",i3);
            if(i<0)break;

            int i2=txt.indexOf("\"",i+10);
            if(i2<0)break;
            
            String urls=txt.substring(i+10,i2);

            String gaiji=get_gaiji_icon(urls,ncode,filename);
            if(gaiji==null)
            {
            	System.out.println("gaiji error1:"+urls);
				break;
            }

			String t="［＃ここから罫囲み］<br>"+gaiji+"　<br>"+txt_body+"［＃ここで罫囲み終わり］";

			txt=txt.substring(0,i)+t+txt.substring(end);

            pro=i+1;
		}


		pro=0;

		for(;;)
		{
    		int i=txt.indexOf("<div class=\"fLeft balloon",pro);

			if(i<0)break;

			int end=search_div_end(txt,i+25);
			if(end<0)
			{
				break;
			}

            String txt_body=txt.substring(i,end);


			int ic=txt.indexOf("<img src=\"https://img-novel.daysneo.com/icon/",end);
            if(ic<0)break;

            int i2=txt.indexOf("\"",ic+10);
            if(i2<0)break;

            String urls=txt.substring(ic+10,i2);

			i2+=2;
			int i3 = txt.indexOf(">", i2);
			if (i3 < 0)
			{
				System.out.println("gaiji error3:" + urls);
				break;
			}

			i3+=1;
            
            String gaiji=get_gaiji_icon(urls,ncode,filename);
            if(gaiji==null)
            {
            	System.out.println("gaiji error2:"+urls);
				break;
            }

			String t="［＃ここから罫囲み］<br>"+gaiji+"　<br>"+txt_body+"［＃ここで罫囲み終わり］";

			txt = txt.substring(0, i) + t + txt.substring(i3);


            pro=ic+1;
		}

		return txt;
	}

static int download_txt(String filename,String txtfl,String [] st_okuduke,int okuduke_st,String serv_name,String title,String ncode,int write_sw,int isinsatsu,Context context,c_notification noti)
	{
        String dir;
        int i;

        int idx=okuduke_st;

        int slash = filename.lastIndexOf("/");
        if (slash <= 0) slash = 0;
        dir = filename.substring(0, slash);

		int donwload_finish=0;
        
		book_info got_bi=file_db_access.get_book_info(ncode,mhenv_ymo.context);
        if(got_bi==null)
        {
			System.out.println("not found bi:"+ncode);
            return -1;
        }

        int last_download_num=got_bi.download_num;
                
        int max_num=got_bi.max_num ;
        if(max_num>0 && last_download_num+1==max_num)
        {
        	donwload_finish=1;
        }

        
		if(okuduke_st>0 && got_bi!=null)
		{
			down_info get_bi=book_info.load_down_info(got_bi);
			if(get_bi!=null)
			{
				got_bi.download_num=get_bi.download_num;
				idx=get_bi.download_num;

				file_db_access.set_download_num(ncode,get_bi.download_num,mhenv_ymo.context);
			}
		}
            
        if(idx<0)idx=0;        
        
        int old_max_num=got_bi.max_num;
        int old_line_max=got_bi.line_max;
		int old_idx=got_bi.download_num;

		String rev_file="";
        
		for(i=idx+10;i<st_okuduke.length && mhenv_ymo.download_stop==0;i++)
		{
			String t1=serv_name+"【"+title+"】";
			
			int y=i-10+1;
            
			noti.set_notifi(t1,"ダウンロードしています("+y+"/"+(st_okuduke.length-10)+")");
                	
			boolean is_touki=false;
			if(i!=10)is_touki=true;
                    
        	get_ncode(ncode);

        	int u=st_okuduke[i].indexOf(" ");
            if(u<0)
            {
				System.out.println("download error:"+st_okuduke[i]);
				return -1;
            }
            
        	int u2=st_okuduke[i].indexOf("\0");

            String pg;
        	try{pg=st_okuduke[i].substring(0,u);}catch(Exception e){System.out.println("page error:"+st_okuduke[i]);return -1;}

        	String url="https://novel.daysneo.com/works/episode/"+pg+".html";

            String subtitle,subtitle2;

            if(u2<0)
            {
        		subtitle=st_okuduke[i].substring(u+1);
                subtitle2="";
            }
            else if(u>u2)
            {
				System.out.println("download error2:"+st_okuduke[i]);
				return -1;
            }
            else
            {
                subtitle=st_okuduke[i].substring(u+1,u2);
                subtitle2=st_okuduke[i].substring(u2+1);;
            }

			byte []b=http_access.get_url_page_sub(url,http_access.ua_pc,true);
			if(b==null)
			{
				System.out.println("get error:"+url);
				return -1;
			}


			String bd=null;
			try{
				bd=new String(b,"utf-8");
			}catch(Exception e){System.out.println("decode error:"+e);return -1;}

            if(bd.length()<10)
            	bd+=" ★"+bd.length()+"文字しかダウンロードしませんでした。ダウンロードエラーが発生している可能性があります。";
                
			int i3=bd.indexOf("<div class=\"episode\"");
			if(i3<0)
			{
				System.out.println("download format error a");
				return -1;
			}

			i3+=20;
            
			i3=bd.indexOf("<div class=\"inner\">",i3);
			if(i3<0)
			{
				System.out.println("download format error a2");
				return -1;
			}

			int si=i3+19;

			i3=search_div_end(bd,i3+19);
			if(i3<0)
			{
				System.out.println("download format error a2");
				return -1;
			}

            String txt=bd.substring(si,i3);
            
            System.out.println("text:"+txt);

			int fl=txt.indexOf("<div class=\"fLeft\">");
			int fr=txt.indexOf("<div class=\"fRight\">");

			if((fl>=0 && fl<i3) || (fr>=0 && fr<i3))txt=change_chat(txt,ncode,filename);
            
			txt=img_change(txt,ncode,filename);
            
			txt=txt.replace("<rp>(","<rp>");
			txt=txt.replace("<rp>)","<rp>");
            
            txt=htmlConvert.change_aozora(txt);
            
            htmlConvert conv=new htmlConvert();            
            txt=conv.format_aozora(txt,"");
            if(txt==null)
            {
				System.out.println("format html error:"+st_okuduke[i]);
				return -1;
            }
            
            if(subtitle.length()>0)
            {
            	txt="\n［＃センター］［＃中見出し］"+htmlConvert.change_aozora(subtitle)+"［＃中見出し終わり］\n\n"+txt;
            }
            
            if(subtitle2.length()>0)
            {
            	txt="\n［＃大見出し］"+htmlConvert.change_aozora(subtitle2)+"［＃大見出し終わり］\n\n"+txt;
            }
            
         	if(i==10)
            {
            	txt=htmlConvert.change_aozora(got_bi.title) +"\n\n"+"［＃地から３字上げ］"+htmlConvert.change_aozora(got_bi.writter)+"\n\n"+txt;
                
				if(st_okuduke[1].length()>3)
				{
					String uks = "https://img-novel.daysneo.com/work/thumb_" + st_okuduke[1];
					int p1=uks.lastIndexOf("/",uks.length()-2);
					if(p1<=0)p1=0;
					int p2=uks.lastIndexOf(".",uks.length()-2);
					if(p2<=p1)p2=uks.length()-1;
					String wname=ncode+"_"+uks.substring(p1+1,p2)+".png";

					if (http_access.get_url_page_to_sd_location(uks, dir + "/.download_pic.jpg") < 0)
					{
						System.out.println("sasie download error3:" + uks);
						return -1;
					}
            
					File s = new File(dir + "/.download_pic.jpg");
					File d = new File(dir + "/" + wname);

					if (s.exists() && s.length() > 1)
					{
						d.delete();
						s.renameTo(d);
					}

                	txt="［＃挿絵（"+wname+"）入る］"+"\n"+txt;
                }
            }
            
            txt=txt+"\n\f\n\n";

        	byte []wb;
        	try{
            	wb=txt.getBytes("utf-8");
        	}catch(Exception e){System.out.println("encode error:"+e);return -1;}

            if(!is_touki && mhenv_ymo.rev_up_save)
            {
            	if(sd_access.exist_file(filename)==1)
                {
            		int po=filename.lastIndexOf(".txt");
                	if(po>0)
                    {
                    	String baks=filename.substring(0,po);
	            		Calendar cal=Calendar.getInstance();
                    
                    	int ye=cal.get(Calendar.YEAR);
                    	int mo=cal.get(Calendar.MONTH)+1;
                    	int d=cal.get(Calendar.DAY_OF_MONTH);
                    	int ho=cal.get(Calendar.HOUR_OF_DAY);
                    	int mi=cal.get(Calendar.MINUTE);
                    	int s=cal.get(Calendar.SECOND);
                    	baks+="_rev"+novel_access.getnum(ye,4)+novel_access.getnum(mo,2)+novel_access.getnum(d,2)+novel_access.getnum(ho,2)+novel_access.getnum(mi,2)+novel_access.getnum(s,2);;
                    	baks+=".txt";
                        
                        sd_access.change_file_name(filename,baks);
                        
                        rev_file=baks;
	             	}
                }
        	}
            
        	if(novel_access.write_data(filename,wb,is_touki)<0)
        	{
				System.out.println("sd writte error:"+filename);
            	if(got_bi!=null)
                {
                	got_bi.download_num=-1;
				    book_info.save_down_info(got_bi);
                }

				file_db_access.set_download_num(ncode,-1,mhenv_ymo.context);

				return -1;

        	}

			if(got_bi!=null)
            {
            	got_bi.download_num=y;
				book_info.save_down_info(got_bi);
        	}

			file_db_access.set_download_num(ncode,y,mhenv_ymo.context);

			}

      	if(isinsatsu==1 || write_sw<0)
    	{
        	book_info bi=file_db_access.get_book_info(ncode,mhenv_ymo.context);

        	if(bi!=null)
        	{
            	if(old_max_num>0 && old_idx<bi.download_num)
            	{
                	try{
                		if(old_idx>0 && bi.line_max>0 && (max_num<bi.max_num || donwload_finish==0) )
                    	{
                    		bi.line_max=old_line_max+(bi.download_num-old_idx)*old_line_max/old_max_num+1;
                    	
                    		file_db_access.set_line_max(ncode,bi.line_max,mhenv_ymo.context);
                   
                    		System.out.println("auto download line_max change:"+old_line_max+"→"+bi.line_max);
                    	}
                	}catch(Exception e){System.out.println("download change line error:"+old_line_max+" "+old_max_num+" "+old_idx);}

            	}
            	else
                {
                	System.out.println("max_line add err\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0"+old_line_max+" →"+bi.line_max);
                }
            }
		}


		novel_access.check_rev_save(filename,rev_file);
        
        return 1;
	}


static String [] get_writter_search_list(String writter,book_info bi,int sv)
	{
		System.out.println("search writter novel days");
        
		ArrayList<String> ncodes=new ArrayList();
        
        int pg=1;
        
		for(;pg<20;pg++)
        {
	    	String url;
			try
			{
            	url="https://novel.daysneo.com/ranking/?page_num="+pg+"&free_word="+URLEncoder.encode(writter,"utf-8")+"#search_result";
        	}catch(Exception e){System.out.println("writter name encode error:"+e);break;}

			byte []b=http_access.get_url_page_sub(url,http_access.ua_pc,true);
			if(b==null)
			{
				System.out.println("page load error:" + url);
				break;
			}

			String bd = null;
			try
			{
				bd = new String(b, "utf-8");
			} catch (Exception e)
			{
				System.out.println("decode error:" + e);break;
			}
        
			int i=0;
            
        	for(;;)
        	{
            	i=bd.indexOf("<li class=\"title\"><a href=\"/works/",i);
               	if(i<0)
               	{
               		System.out.println("not found searchResult user");
               		break;
               	}
     
               	i+=34;
                
                int i2=bd.indexOf(".html\">",i);
               	if(i2<0)
               	{
               		System.out.println("not found searchResult user2");
               		continue;
               	}

               	String ncd=bd.substring(i,i2);
               	if(ncd.indexOf("/")>=0)continue;
                ncd=novel_access.novel_ncode[22]+ncd;
                
                int i3=bd.indexOf("<a href=\"/author/",i2);
                if(i3<0)
                {
               		System.out.println("not found searchResult user error1");
               		continue;
                }

                i3+=17;
                
                int i4=bd.indexOf("\">",i3);
               	if(i4<0)
               	{
               		System.out.println("not found searchResult user error2");
               		continue;
               	}

                i4+=2;
                
                int i5=bd.indexOf("</a>",i4);
               	if(i5<0)
               	{
               		System.out.println("not found searchResult user error4");
               		continue;
               	}
                
                String writtern=bd.substring(i4,i5);

                writtern=writtern.replace("\n","");
                writtern=writtern.replace("\t","");
                writtern=writtern.replace("\r","");
                writtern=writtern.replace("\f","");
 
                writtern=writtern.trim();
                
				if(writtern.equals(writter))
                {
                	System.out.println("add ncode:"+ncd);
	 				ncodes.add(ncd);
                }

        	}


        	int i2=bd.indexOf("<div class=\"pagenation");
        	if(i2<0)break;
           
        	i2+=22;
            
        	int i3=search_div_end(bd,i2);
        	if(i3<0)break;

            i2=bd.indexOf("<li><a href=\"?page_num=",i2);
            if(i2<0 || i2>=i3)break;
        }

        int sz=ncodes.size();
        String ret[]=new String[sz];
        
        for(int i=0;i<sz;i++)
        	ret[i]=ncodes.get(i);
        
		return ret;
    }

}
