package kd.bos.orm.query.oql.q;

import org.antlr.v4.runtime.tree.ParseTreeVisitor;

/**
 * This interface defines a complete generic visitor for a parse tree produced
 * by {@link QParser}.
 *
 * @param <T> The return type of the visit operation. Use {@link Void} for
 * operations with no return type.
 */
public interface QVisitor<T> extends ParseTreeVisitor<T> {
	/**
	 * Visit a parse tree produced by {@link QParser#parse}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitParse(QParser.ParseContext ctx);
	/**
	 * Visit a parse tree produced by {@link QParser#queryStatement}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitQueryStatement(QParser.QueryStatementContext ctx);
	/**
	 * Visit a parse tree produced by {@link QParser#top}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitTop(QParser.TopContext ctx);
	/**
	 * Visit a parse tree produced by {@link QParser#distinct}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitDistinct(QParser.DistinctContext ctx);
	/**
	 * Visit a parse tree produced by {@link QParser#selectFields}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSelectFields(QParser.SelectFieldsContext ctx);
	/**
	 * Visit a parse tree produced by {@link QParser#fromEntity}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitFromEntity(QParser.FromEntityContext ctx);
	/**
	 * Visit a parse tree produced by {@link QParser#whereFilters}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitWhereFilters(QParser.WhereFiltersContext ctx);
	/**
	 * Visit a parse tree produced by {@link QParser#groupBys}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitGroupBys(QParser.GroupBysContext ctx);
	/**
	 * Visit a parse tree produced by {@link QParser#having}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitHaving(QParser.HavingContext ctx);
	/**
	 * Visit a parse tree produced by {@link QParser#orderBys}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitOrderBys(QParser.OrderBysContext ctx);
	/**
	 * Visit a parse tree produced by {@link QParser#expressionList}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitExpressionList(QParser.ExpressionListContext ctx);
	/**
	 * Visit a parse tree produced by {@link QParser#expression}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitExpression(QParser.ExpressionContext ctx);
	/**
	 * Visit a parse tree produced by {@link QParser#qualifiedName}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitQualifiedName(QParser.QualifiedNameContext ctx);
	/**
	 * Visit a parse tree produced by {@link QParser#identifier}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitIdentifier(QParser.IdentifierContext ctx);
	/**
	 * Visit a parse tree produced by {@link QParser#nonReserved}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitNonReserved(QParser.NonReservedContext ctx);
	/**
	 * Visit a parse tree produced by {@link QParser#number}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitNumber(QParser.NumberContext ctx);
}
