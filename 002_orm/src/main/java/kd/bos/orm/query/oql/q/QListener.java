package kd.bos.orm.query.oql.q;

import org.antlr.v4.runtime.tree.ParseTreeListener;

/**
 * This interface defines a complete listener for a parse tree produced by
 * {@link QParser}.
 */
public interface QListener extends ParseTreeListener {
	/**
	 * Enter a parse tree produced by {@link QParser#parse}.
	 * @param ctx the parse tree
	 */
	void enterParse(QParser.ParseContext ctx);
	/**
	 * Exit a parse tree produced by {@link QParser#parse}.
	 * @param ctx the parse tree
	 */
	void exitParse(QParser.ParseContext ctx);
	/**
	 * Enter a parse tree produced by {@link QParser#queryStatement}.
	 * @param ctx the parse tree
	 */
	void enterQueryStatement(QParser.QueryStatementContext ctx);
	/**
	 * Exit a parse tree produced by {@link QParser#queryStatement}.
	 * @param ctx the parse tree
	 */
	void exitQueryStatement(QParser.QueryStatementContext ctx);
	/**
	 * Enter a parse tree produced by {@link QParser#top}.
	 * @param ctx the parse tree
	 */
	void enterTop(QParser.TopContext ctx);
	/**
	 * Exit a parse tree produced by {@link QParser#top}.
	 * @param ctx the parse tree
	 */
	void exitTop(QParser.TopContext ctx);
	/**
	 * Enter a parse tree produced by {@link QParser#distinct}.
	 * @param ctx the parse tree
	 */
	void enterDistinct(QParser.DistinctContext ctx);
	/**
	 * Exit a parse tree produced by {@link QParser#distinct}.
	 * @param ctx the parse tree
	 */
	void exitDistinct(QParser.DistinctContext ctx);
	/**
	 * Enter a parse tree produced by {@link QParser#selectFields}.
	 * @param ctx the parse tree
	 */
	void enterSelectFields(QParser.SelectFieldsContext ctx);
	/**
	 * Exit a parse tree produced by {@link QParser#selectFields}.
	 * @param ctx the parse tree
	 */
	void exitSelectFields(QParser.SelectFieldsContext ctx);
	/**
	 * Enter a parse tree produced by {@link QParser#fromEntity}.
	 * @param ctx the parse tree
	 */
	void enterFromEntity(QParser.FromEntityContext ctx);
	/**
	 * Exit a parse tree produced by {@link QParser#fromEntity}.
	 * @param ctx the parse tree
	 */
	void exitFromEntity(QParser.FromEntityContext ctx);
	/**
	 * Enter a parse tree produced by {@link QParser#whereFilters}.
	 * @param ctx the parse tree
	 */
	void enterWhereFilters(QParser.WhereFiltersContext ctx);
	/**
	 * Exit a parse tree produced by {@link QParser#whereFilters}.
	 * @param ctx the parse tree
	 */
	void exitWhereFilters(QParser.WhereFiltersContext ctx);
	/**
	 * Enter a parse tree produced by {@link QParser#groupBys}.
	 * @param ctx the parse tree
	 */
	void enterGroupBys(QParser.GroupBysContext ctx);
	/**
	 * Exit a parse tree produced by {@link QParser#groupBys}.
	 * @param ctx the parse tree
	 */
	void exitGroupBys(QParser.GroupBysContext ctx);
	/**
	 * Enter a parse tree produced by {@link QParser#having}.
	 * @param ctx the parse tree
	 */
	void enterHaving(QParser.HavingContext ctx);
	/**
	 * Exit a parse tree produced by {@link QParser#having}.
	 * @param ctx the parse tree
	 */
	void exitHaving(QParser.HavingContext ctx);
	/**
	 * Enter a parse tree produced by {@link QParser#orderBys}.
	 * @param ctx the parse tree
	 */
	void enterOrderBys(QParser.OrderBysContext ctx);
	/**
	 * Exit a parse tree produced by {@link QParser#orderBys}.
	 * @param ctx the parse tree
	 */
	void exitOrderBys(QParser.OrderBysContext ctx);
	/**
	 * Enter a parse tree produced by {@link QParser#expressionList}.
	 * @param ctx the parse tree
	 */
	void enterExpressionList(QParser.ExpressionListContext ctx);
	/**
	 * Exit a parse tree produced by {@link QParser#expressionList}.
	 * @param ctx the parse tree
	 */
	void exitExpressionList(QParser.ExpressionListContext ctx);
	/**
	 * Enter a parse tree produced by {@link QParser#expression}.
	 * @param ctx the parse tree
	 */
	void enterExpression(QParser.ExpressionContext ctx);
	/**
	 * Exit a parse tree produced by {@link QParser#expression}.
	 * @param ctx the parse tree
	 */
	void exitExpression(QParser.ExpressionContext ctx);
	/**
	 * Enter a parse tree produced by {@link QParser#qualifiedName}.
	 * @param ctx the parse tree
	 */
	void enterQualifiedName(QParser.QualifiedNameContext ctx);
	/**
	 * Exit a parse tree produced by {@link QParser#qualifiedName}.
	 * @param ctx the parse tree
	 */
	void exitQualifiedName(QParser.QualifiedNameContext ctx);
	/**
	 * Enter a parse tree produced by {@link QParser#identifier}.
	 * @param ctx the parse tree
	 */
	void enterIdentifier(QParser.IdentifierContext ctx);
	/**
	 * Exit a parse tree produced by {@link QParser#identifier}.
	 * @param ctx the parse tree
	 */
	void exitIdentifier(QParser.IdentifierContext ctx);
	/**
	 * Enter a parse tree produced by {@link QParser#nonReserved}.
	 * @param ctx the parse tree
	 */
	void enterNonReserved(QParser.NonReservedContext ctx);
	/**
	 * Exit a parse tree produced by {@link QParser#nonReserved}.
	 * @param ctx the parse tree
	 */
	void exitNonReserved(QParser.NonReservedContext ctx);
	/**
	 * Enter a parse tree produced by {@link QParser#number}.
	 * @param ctx the parse tree
	 */
	void enterNumber(QParser.NumberContext ctx);
	/**
	 * Exit a parse tree produced by {@link QParser#number}.
	 * @param ctx the parse tree
	 */
	void exitNumber(QParser.NumberContext ctx);
}
