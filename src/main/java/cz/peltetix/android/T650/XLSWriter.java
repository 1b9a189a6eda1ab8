package cz.peltetix.android.T650;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Procedury pro zápis buněk v Excelu
 */
public class XLSWriter
{

	short column = 0;
	short line = 0;

	private FileOutputStream out;

	/*!
	 * \brief  XLSWriter
	 * \param  out
	 */
	public XLSWriter(FileOutputStream out)
	{
		this.out = out;
	}


	/*!
	 * \brief Nový řádek
	 */
	public void writeNewLine()
	{
		column = 0;
		line++;
	}

	/*!
	 * \brief  writeNextDouble zápis čísla
	 * Zapisuje double data do aktuální buňky 
	 */
	public void writeNextDouble(double a) throws IOException
	{
		xlsWriteCellNumber(column, line, a);
		column++;
	}



	/*!
	 * \brief  writeNextLabel
	 * Zapisuje textovou buňku 
	 */
	public void writeNextLabel(String Str) throws IOException
	{
		xlsWriteCellLabel(column, line, Str);
		column++;
	}

	// ----------------------------------------------------


	/*!
	 * \brief  xlsWriteStart
	 * Zapisuje úvod souboru .XLS
	 */
	boolean xlsWriteStart()
	{

		// BOF a za nim CODEPAGE 1250, ve ktere writeNextLabel zapisuje texty
		char BOF_DATA[] = {0x0809, 0x0008, 0x0000, 0x0010, 0x0000, 0x0000, 0x0042, 0x0002, 1250 };

		try
		{ 

			for(int i = 0; i < 9; i++) 
			{ 
				out.write(BOF_DATA[i]);
				out.write(BOF_DATA[i] >> 8);
			}
		} catch(Exception e )  
		{
			return false;
		}

		return true;
	}



	// -------------------------------------------------------



	/*!
	 * \brief  xlsWriteCellLabel(short x, short y, String Str)
	 * \param  x, y
	 * \param  Str
	 * Zapisuje String do buňky x,y
	 */
	void xlsWriteCellLabel(short x, short y, String Str) throws IOException
	{
		char LABEL_CELL[] = { 0x0204, 0x0008, 0x0000, 0x0000, 0x0000, 0x0000};
		byte[] bytes = Str.getBytes("windows-1250");	// jeden bajt na znak, středoevropská kódová stránka
		short Len = (short) bytes.length;

		LABEL_CELL[1]  = (char) (8+Len);      		// délka záznamu
		LABEL_CELL[2]  = (char) y;					// row index
		LABEL_CELL[3]  = (char) x;					// col index
		LABEL_CELL[5]  = (char) Len;   				// lng str

		{ 
			for(int i = 0; i < 6; i++) 
			{ 
				out.write(LABEL_CELL[i]);		// little-endian: nejdřív nižší bajt
				out.write(LABEL_CELL[i] >> 8);
			}

			out.write(bytes); 	 	// zapis_str
		}
	}  


	/*!
	 * \brief  xlsWriteCellNumber(short x, short y, double val)
	 * \param  x, y
	 * \param  val
	 * Zapisuje double číslo val do buňky x,y
	 */
	void xlsWriteCellNumber(short x, short y, double val) throws IOException
	{
		char NUMBER_CELL[]  = {       0x0203, 0x000E, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000 };

		NUMBER_CELL[2] = (char) y; 	// Row
		NUMBER_CELL[3] = (char) x;	// Col

		{ 
			for (int i = 0; i < 5; i++) 
			{ 
				out.write(NUMBER_CELL[i]);				// little-endian: nejdřív nižší bajt
				out.write(NUMBER_CELL[i] >> 8);
			}


			byte ba[] = new byte[8];

			ByteBuffer buffer = ByteBuffer.allocate(16);
			buffer.putDouble(val);
			buffer.flip();
			buffer.get(ba);


			// bajty čísla v pořadí little-endian
			for(int i = 7; i >= 0; i--) 
			{
				out.write(ba[i]);
			}
		}

	}


	/*!
	 * \brief  xlsWriteEnd
	 * Zapisuje konec souboru do formátu XLS
	 */
	boolean xlsWriteEnd()
	{
		char EOF   []  = {	0x0A, 0 };

		try
		{
			for(int i = 0; i < 2; i++) 
			{ 
				out.write(EOF[i]);
				out.write(EOF[i] >> 8);
			}
		} catch(Exception e ) 
		{	
			return false; 
		}

		return true;
	}


	/*!
	 * \brief  flush
	 * Uloží soubor
	 */
	public void flush() throws IOException
	{
		out.flush();
	}

	/*!
	 * \brief  close
	 * Uloží a zavře soubor
	 */
	public void close() throws IOException
	{
		out.flush();
		out.close();
	}



	/*!
	 * \brief  naDouble(String tech_num, boolean mili)
	 * Převede řetězec na double, při chybě vrací 0
	 */
	double naDouble(String tech_num, boolean mili)
	{
		double d;

		try
		{
			d = Double.parseDouble(tech_num);
		}
		catch(NumberFormatException e)
		{
			System.out.printf("Attempted to parse a double, but found: '%s'%n", tech_num);
			d = 0f;
		}

		return d;
	}

}
